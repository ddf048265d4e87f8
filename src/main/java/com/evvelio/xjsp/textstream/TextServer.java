package com.evvelio.xjsp.textstream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class implements a text server for a given flow-based protocol. Do not
 * confuse this with a plain text file server. It operates over TCP/IP and allows
 * multiple simultaneous connections, it is also able to manage long connectionless
 * times with a minimal overhead using a one-thread approach.
 * 
 * All the connections are served by a single thread shared among them, which
 * delivers the received text and the timeouts to each connection handler.
 * 
 */
public class TextServer {
    private static final Logger logger = LoggerFactory.getLogger(TextServer.class);

    private final InetSocketAddress address;

    /* Thread which performs the whole task. */
    private final TimeoutSelectLoop loopThread;

    /* The NIO selector. */
    private final Selector selector;

    /* The server socket. */
    private final ServerSocket serverSocket;

    /* The object factory. */
    private final ConnectionHandlerFactory factory;

    /**
     * Creates a text server running on the given host and attached to a given port.
     * The connections are instantiated through a factory pattern, there is a
     * few things to consider when creating your own connection handler. 
     * 
     * First, due to one-thread execution requirement, you <b>SHOULD NOT</b>
     * consume time while managing your communications. Instead, you should queue
     * incoming messages and deliver them to another thread running on the top
     * of application.
     * 
     * Second, <b>DO NOT</b> attempt to block your handler while waiting for
     * some event to occur, as said, no other connection will be served on the
     * meanwhile.
     * 
     * @param host the host
     * @param port the port
     * @param factory
     * @throws IOException
     */
    public TextServer(String host, int port, ConnectionHandlerFactory factory) throws IOException {
        // Storing address and factory
        address = new InetSocketAddress(host, port);
        this.factory = factory;

        // Opening a non-blocking server socket channel; it is bound on start()
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        // A channel must be non-blocking before it can be registered with a selector.
        serverChannel.configureBlocking(false);

        /* This is NIO code. We should be trying to accept and operation when it
         * is queued, this is why selector is used. It allows to operate over several
         * channels at a time. Here it is used to manage accept operations and
         * once connected there is no benefit since no other socket needs attention.
         * In this case it shows other benefit: without this, we cannot know when
         * we are timed out, so, as long as nobody connects to this server,
         * messages will be lost.
         */
        serverSocket = serverChannel.socket();
        // Must be set before bind() to take effect; it lets a restarted server rebind a port whose
        // old connections are still closing.
        serverSocket.setReuseAddress(true);

        // Register the server socket channel, indicating an interest in accepting new connections
        selector = Selector.open();
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);

        // The accept key is the only one carrying OP_ACCEPT, so only this loop ever uses the
        // factory.
        loopThread = new TimeoutSelectLoop(selector, factory);
    }

    /**
     * Calling this method will throw execution to a new thread running the server.
     * @throws IOException
     */
    public void start() throws IOException {
        // The port is taken only from start(), not on construction. start() may be called once,
        // since the loop thread cannot be restarted.
        serverSocket.bind(address);
        loopThread.start();
    }

    /**
     * Call to stop the server.
     */
    public void stop() {
        // The loop must have exited before the selector is closed, so it is never left using a
        // closed selector. Accepted connections are not closed here.
        loopThread.stopSelecting();

        try {
            loopThread.join();
        } catch (InterruptedException ex) {
            logger.error("Unexpected exception", ex);
        }

        try {
            selector.close();
            serverSocket.close();
        } catch (IOException ex) {
            logger.error("Error when closing connections", ex);
        }
    }

    /**
     * Retrieves the connection factory.
     * @return The factory.
     */
    protected ConnectionHandlerFactory getConnectionFactory() {
        return factory;
    }
}
