package com.evvelio.xjsp.errors;

/**
 * An error on an XJSP connection, with the id of the message that caused it when there is one.
 */
public class ConnectionException extends Exception {

    private final ConnError error;

    private final String messageId;

    public ConnectionException(ConnError error) {
        this(error, error.name());
    }

    public ConnectionException(ConnError error, String message) {
        this(error, message, null);
    }

    public ConnectionException(ConnError error, String message, String messageId) {
        super(message);
        this.error = error;
        this.messageId = messageId;
    }

    public ConnError getError() {
        return error;
    }

    public int getErrorCode() {
        return error.getCode();
    }

    /**
     * Null when the error is not tied to a received message.
     */
    public String getMessageId() {
        return messageId;
    }

}
