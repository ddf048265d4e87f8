package com.evvelio.xjsp.features;

import java.io.IOException;

/**
 * An XJSP session as the application sees it: attributes, sending and closing.
 */
public interface Session {

    public Object getAttribute(String attribute);

    public void setAttribute(String attribute, Object value);

    public void removeAttribute(String attribute);

    /**
     * Ends the session with the closing exchange.
     */
    public void close() throws IOException;

    public void sendErrorMessage(int errorCode, String errorMessage) throws IOException;

    /**
     * The sourceId names the message the error is about, or is null.
     */
    public void sendErrorMessage(int errorCode, String errorMessage, String sourceId) throws IOException;

    public void sendMessage(String feature, String type, Object payload) throws IOException;

}
