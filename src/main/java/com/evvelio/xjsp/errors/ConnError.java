package com.evvelio.xjsp.errors;

/**
 * Errors of an XJSP connection. The code is the number sent as "code" in error messages.
 */
public enum ConnError {

    ProtocolSyntaxError(1),
    NegotiationError(2),
    NegotiationFieldError(3),
    NegotiationTimeout(4),
    UnavailableFeature(5),
    MessageTimeout(6),
    MessageFieldError(7),
    UnknownPrefix(8),
    ApplicationError(9);

    private final int code;

    private ConnError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
