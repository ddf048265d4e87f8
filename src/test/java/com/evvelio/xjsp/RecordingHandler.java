package com.evvelio.xjsp;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.ImmutableMessage;
import com.evvelio.xjsp.features.Session;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test feature handler that queues the messages it gets; a message of type "fail" is queued and
 * then makes it throw.
 */
public class RecordingHandler implements FeatureHandler {

    private final String feature;

    private final BlockingQueue<ImmutableMessage> messages = new LinkedBlockingQueue<>();

    /**
     * The session the last message came with.
     */
    public volatile Session session;

    public RecordingHandler(String feature) {
        this.feature = feature;
    }

    @Override
    public String getFeatureName() {
        return feature;
    }

    @Override
    public void handleMessage(ImmutableMessage message, Session session) {
        this.session = session;
        messages.add(message);
        if ("fail".equals(message.getType())) {
            throw new IllegalStateException("failed on purpose");
        }
    }

    /**
     * The next message, waiting five seconds at most.
     */
    public ImmutableMessage next() throws InterruptedException {
        ImmutableMessage message = messages.poll(5, TimeUnit.SECONDS);
        assertNotNull(message, "no message for " + feature);
        return message;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

}
