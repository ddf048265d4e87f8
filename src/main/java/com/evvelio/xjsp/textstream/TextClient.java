/*
 * Opens one TCP connection to a host and port in blocking mode, then gives the socket and its
 * handler to a TimeoutSelectLoop thread, which delivers the socket's text and timeouts. connect()
 * must run before disconnect(), which stops and joins that thread before closing the selector and
 * the channel.
 */
package com.evvelio.xjsp.textstream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextClient {
    private static final Logger logger = LoggerFactory.getLogger(TextClient.class);

    private final Selector selector;
    private final InetSocketAddress address;
    private SocketChannel channel;

    private final ConnectionHandler handler;
    private final TimeoutSelectLoop loopThread;

    public TextClient(ConnectionHandler handler, String host, int port) throws IOException {
        this.handler = handler;

        address = new InetSocketAddress(host, port);

        selector = Selector.open();
        // A null factory is fine here because no server channel is ever registered, so the loop
        // never accepts a connection.
        loopThread = new TimeoutSelectLoop(selector, null);
    }

    public void connect() throws IOException {
        channel = SocketChannel.open();
        // The channel is still blocking, so connect returns once the connection is established.
        channel.connect(address);
        channel.finishConnect();
        // Registering before the thread starts means the first select already watches this
        // channel.
        loopThread.registerChannel(channel, handler);
        loopThread.start();
    }

    public void disconnect() {
        // Clears the loop flag and wakes the selector so the join below can return.
        loopThread.stopSelecting();

        try {
            loopThread.join();
        } catch (InterruptedException ex) {
            logger.error("Unexpected exception", ex);
        }

        try {
            // The selector is closed only after the loop thread has ended, so no select is still
            // using it.
            selector.close();
            channel.close();
        } catch (IOException ex) {
            logger.error("Error when closing then connection", ex);
        }
    }
}
