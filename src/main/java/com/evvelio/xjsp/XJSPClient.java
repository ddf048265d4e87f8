/*
 * Implements a client session over a TextClient connection. The constructor builds a
 * ConnectionContext that starts in client negotiation with the given feature map, then connects.
 * Attributes live in a local map, and outgoing messages go through the context's current channel.
 * Closing is a handshake across two threads. close switches the context to ClosingState and waits
 * on a SynchronousQueue. The overridden dispose puts a token into that queue, and only then does
 * close disconnect the text client.
 */
package com.evvelio.xjsp;

import com.evvelio.xjsp.features.FeatureMap;
import com.evvelio.xjsp.features.Session;
import com.evvelio.xjsp.session.ClientNegotiationState;
import com.evvelio.xjsp.session.ClosingState;
import com.evvelio.xjsp.session.ConnectionContext;
import com.evvelio.xjsp.textstream.TextClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XJSPClient implements Session {

    private static final Logger logger = LoggerFactory.getLogger(XJSPClient.class);

    private final TextClient client;

    private final FeatureMap features;

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private final ConnectionContext handler;

    /**
     * Carries the token from dispose to close. Because a SynchronousQueue stores nothing, dispose
     * blocks until close is waiting in take.
     */
    private final SynchronousQueue<Object> closing;

    XJSPClient(FeatureMap features, String hostname, int port) throws IOException {
        this.features = features;

        ClientNegotiationState initialState = new ClientNegotiationState(this.features);
        // The anonymous subclass reads closing when dispose runs, not when the subclass is
        // created. The field is therefore assigned before connect, so no callback can find it
        // null.
        handler = new ConnectionContext(initialState) {

            @Override
            public void dispose() {
                super.dispose();
                try {
                    closing.put(new Object());
                } catch (InterruptedException ex) {
                    logger.error("Unexpected exception", ex);
                }
            }

        };

        closing = new SynchronousQueue<Object>();

        client = new TextClient(handler, hostname, port);
        // Connects only after the handler and the closing queue both exist, because the connection
        // can start driving the handler right away.
        client.connect();
    }

    @Override
    public Object getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    @Override
    public void setAttribute(String attribute, Object value) {
        attributes.put(attribute, value);
    }

    @Override
    public void removeAttribute(String attribute) {
        attributes.remove(attribute);
    }

    /**
     * Sets ClosingState first, then take() blocks until dispose hands over its token, and only
     * then disconnects. An interrupt while waiting skips the disconnect; it is logged and the
     * thread's interrupt status is kept.
     */
    @Override
    public void close() throws IOException {
        handler.setState(new ClosingState());

        try {
            closing.take();
            client.disconnect();
        } catch (InterruptedException ex) {
            logger.error("Unexpected exception", ex);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void sendErrorMessage(int errorCode, String errorMessage) throws IOException {
        // Passes a null sourceId.
        sendErrorMessage(errorCode, errorMessage, null);
    }

    @Override
    public void sendErrorMessage(int errorCode, String errorMessage, String sourceId) throws IOException {
        handler.getChannel().sendErrorMessage(errorCode, errorMessage, sourceId);
    }

    @Override
    public void sendMessage(String feature, String type, Object payload) throws IOException {
        // Passes the feature map along with the message, presumably so the channel can match the
        // feature name to a registered handler.
        handler.getChannel().sendMessage(feature, type, payload, features);
    }
}
