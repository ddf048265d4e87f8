package com.evvelio.xjsp.features;

import com.evvelio.xjsp.XJSPConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the XJSP text of one connection. Sends are synchronized, since the loop thread and the
 * application threads both send.
 */
public class MessageChannel {

    private static final Logger logger = LoggerFactory.getLogger(MessageChannel.class);

    private final SocketChannel channel;

    private long lastId;

    /**
     * Every message after the first one of the array is preceded by a comma.
     */
    private boolean firstMessage;

    public MessageChannel(SocketChannel channel) {
        this.channel = channel;
        this.lastId = 0;
        this.firstMessage = true;
    }

    /**
     * Sends raw protocol text. A write failure is logged, not thrown.
     */
    public synchronized void sendFragment(String fragment) {
        try {
            write(fragment);
        } catch (IOException ex) {
            logger.error("Cannot send fragment", ex);
        }
    }

    /**
     * Sends a message of the feature under the prefix the map gives it.
     */
    public synchronized void sendMessage(String feature, String type, Object payload, FeatureMap features) throws IOException {
        String prefix = features.resolvePrefix(feature);
        if (prefix == null) {
            throw new IllegalArgumentException("Feature not mapped: " + feature);
        }
        writeMessage(prefix + ":" + type, payload);
    }

    @SuppressWarnings("unchecked")
    public synchronized void sendErrorMessage(int errorCode, String errorMessage, String sourceId) throws IOException {
        JSONObject payload = new JSONObject();
        payload.put("code", errorCode);
        payload.put("message", errorMessage);
        if (sourceId != null) {
            payload.put("id", sourceId);
        }
        writeMessage(XJSPConstants.XJSP_PREFIX + ":error", payload);
    }

    /**
     * Sends an error message with the given payload. A write failure is logged, not thrown.
     */
    public synchronized void sendErrorMessage(JSONObject payload) {
        try {
            writeMessage(XJSPConstants.XJSP_PREFIX + ":error", payload);
        } catch (IOException ex) {
            logger.error("Cannot send error message", ex);
        }
    }

    public void close() {
        try {
            channel.close();
        } catch (IOException ex) {
            logger.error("Error when closing the channel", ex);
        }
    }

    @SuppressWarnings("unchecked")
    private void writeMessage(String type, Object payload) throws IOException {
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("id", Long.toString(++lastId));
        message.put("message", payload);

        write((firstMessage ? "" : ",\n") + JSONValue.toJSONString(message));
        firstMessage = false;
    }

    /**
     * The channel is non-blocking, so write until the whole text is out.
     */
    private void write(String text) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

}
