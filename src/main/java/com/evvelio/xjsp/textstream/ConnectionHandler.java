/*
 * Callbacks that a select loop calls for each socket: channel setup, start, decoded text, timeout
 * expiry, timeout period query and disposal.
 */
package com.evvelio.xjsp.textstream;

import java.nio.channels.SocketChannel;

public interface ConnectionHandler {
    public void setChannel(SocketChannel channel);
    public void start();
    public void newData(String data);
    public void timeout();
    public long getTimeoutPeriod();
    public void dispose();
}
