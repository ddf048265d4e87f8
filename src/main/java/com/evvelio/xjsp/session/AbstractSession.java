/*
 * Implements the Session operations that don't depend on how a session ends: message and error
 * sends are forwarded to a MessageChannel, and attributes are kept in a per-session map.
 * Subclasses only have to supply close().
 */
package com.evvelio.xjsp.session;

import com.evvelio.xjsp.features.FeatureMap;
import com.evvelio.xjsp.features.MessageChannel;
import com.evvelio.xjsp.features.Session;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A convenience class to implement Session instances.
 */
public abstract class AbstractSession implements Session {

    private final MessageChannel channel;
    /**
     * Starts empty for every session and is a HashMap, so a missing key reads as null and null
     * values can be stored.
     */
    private final Map<String,Object> attributes;
    private final FeatureMap features;
    
    public AbstractSession(MessageChannel channel, FeatureMap features) {
        this.channel = channel;
        this.features = features;
        attributes = new HashMap<>();
    }
    
    @Override
    public void sendErrorMessage(int errorCode, String errorMessage) throws IOException {
        // Delegates with a null source id, so the error is not tied to any message.
        sendErrorMessage(errorCode, errorMessage, null);
    }
    
    @Override
    public void sendErrorMessage(int errorCode, String errorMessage, String sourceId) throws IOException {
        channel.sendErrorMessage(errorCode, errorMessage, sourceId);
    }
    
    @Override
    public void sendMessage(String feature, String type, Object payload) throws IOException {
        channel.sendMessage(feature, type, payload, features);
    }
    
    @Override
    public Object getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    @Override
    public void removeAttribute(String attribute) {
        attributes.remove(attribute);
    }

    @Override
    public void setAttribute(String attribute, Object value) {
        attributes.put(attribute, value);
    }
}
