/*
 * Supplies a new ConnectionHandler for each connection the server-side select loop accepts.
 */
package com.evvelio.xjsp.textstream;

public interface ConnectionHandlerFactory {
    public ConnectionHandler createConnectionHandler();
}
