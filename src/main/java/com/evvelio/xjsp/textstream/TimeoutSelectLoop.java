package com.evvelio.xjsp.textstream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One thread serves every registered channel. Each socket key's attachment is its absolute
 * deadline in milliseconds as a Long, or null for none. After start, only this thread reads or
 * changes sessions.
 */
class TimeoutSelectLoop extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(TimeoutSelectLoop.class);

    /**
     * Buffer size for incoming tokens.
     */
    private static final int BUFFER_SIZE = 1024;
    
    /* The 1KB buffer used to get bytes. */
    private final ByteBuffer rawBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    /* The text decoder.*/
    private final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();

    /* The bytes of a character split at the end of a read, per channel. */
    private final Map<SocketChannel, ByteBuffer> splitChars = new HashMap<SocketChannel, ByteBuffer>();

    /* The list of current sessions. */
    private final Map<SocketChannel, ConnectionHandler> sessions;

    /* The selector. */
    private final Selector selector;

    private final ConnectionHandlerFactory factory;

    /* The conditional variable used to terminate thread.*/
    private volatile boolean accepting;

    public TimeoutSelectLoop(Selector selector, ConnectionHandlerFactory factory) {
        this.selector = selector;
        this.factory = factory;

        this.accepting = true;
        this.sessions = new HashMap<SocketChannel, ConnectionHandler>();
    }

    @Override
    public void run() {
        // Null means no deadline is pending, so the first select waits for activity only.
        Long closestTimeout = null;
        try {
            while (accepting) {
                // NIO: Wait for an event
                int n = select(closestTimeout);
                long now = System.currentTimeMillis();

                // NIO: Started to select. There is at least one active socket.
                if (n != 0) {
                    // Reads are handled before timeouts with the same now, so data that moves a
                    // deadline forward prevents a timeout in this pass.
                    handleActiveSockets(now);
                }

                // Fire the expired timeouts and compute the closest pending one.
                closestTimeout = handleTimeouts(now);
            }
        } catch (IOException ex) {
            logger.error("IO exception", ex);
        }
    }

    public void registerChannel(SocketChannel channel, ConnectionHandler handler) throws IOException {
        registerChannel(channel, handler, System.currentTimeMillis());
    }

    /**
     * Example: deadline 1500, now 1000 gives a 500 ms wait; an overdue deadline waits 1 ms.
     */
    private int select(Long closestTimeout) throws IOException {
        long now = System.currentTimeMillis();
        long waiting;

        if (closestTimeout != null) {
            // A zero wait would block indefinitely, so wait at least 1 ms
            waiting = Math.max(closestTimeout - now, 1L);
        } else {
            // Zero makes select block until a channel is ready or wakeup() is called.
            waiting = 0;
        }

        return selector.select(waiting);
    }

    private Long handleTimeouts(long now) {
        Long closestTimeout = null;

        // Checking every registered key.
        Iterator<SelectionKey> it = selector.keys().iterator();

        while (it.hasNext()) {
            SelectionKey key = it.next();

            // We only catch timeout on socket
            if (!(key.channel() instanceof SocketChannel)) {
                continue;
            }

            // Getting expiration date
            Long timeout = (Long)key.attachment();
            
            // null timeout means no expiration date
            if (timeout == null) {
                continue;
            }
									
            // See if the client connection has timed out.
            if (timeout <= now) {
                SocketChannel channel = (SocketChannel)key.channel();
                ConnectionHandler handler = sessions.get(channel);
                if (handler != null) {
                    handler.timeout();
                    // After processing, it might be reset the timeout again
                    resetTimeout(key, now);
                    timeout = (Long)key.attachment();
                }
            }
            // A pending deadline, one just reset included: we update the timeout to do it in the
            // most recent timestamp.
            if ((timeout != null) && (timeout > now)) {
                if ((closestTimeout == null) || (closestTimeout > timeout)) {
                    closestTimeout = timeout;
                }
            }
        }

        return closestTimeout;
    }

    private void handleActiveSockets(long now) throws IOException {
        // NIO: iterate over the keys ready for an operation.
        Iterator<SelectionKey> it = selector.selectedKeys().iterator();

        // Select never clears the selected set, so every key handled here must be removed or it
        // would be handled again.
        while (it.hasNext()) {
            SelectionKey key = it.next();

            // A connection has been accepted by the ServerSocketChannel
            if (key.isAcceptable()) {
                // Accept the new connection
                ServerSocketChannel server = (ServerSocketChannel)key.channel();

                // In non-blocking mode accept() returns null when nothing is pending;
                // registerChannel ignores null.
                SocketChannel channel = server.accept();
                
                // Registering the new channel with a new handler
                ConnectionHandler handler = factory.createConnectionHandler();
                registerChannel(channel, handler, now);
            // NIO: Incoming data is queued for reading
            } else if (key.isReadable()) {
                SocketChannel channel = (SocketChannel)key.channel();

                String text = readData(channel);
                
                // Executing the handler that takes care of it
                if (text != null) {
                    sessions.get(channel).newData(text);
                    // The idle period restarts only when text arrives. Example: period 3000, last
                    // data at 10000, timeout at 13000.
                    resetTimeout(key, now);
                // The client disconnects
                } else {
                    // Closing the channel cancels its key, so it leaves selector.keys() and is
                    // skipped by later timeout checks.
                    channel.close();

                    // Free resources and disconnect
                    sessions.get(channel).dispose();
                    sessions.remove(channel);
                }
            }

            // NIO: Erasing the key, we already performed some operation over
            // it, it is no longer necessary.
            it.remove();
        }
    }

    private void resetTimeout(SelectionKey key, long now) {
        ConnectionHandler handler = sessions.get(key.channel());
        
        // The handler must already be in sessions, which registerChannel ensures before calling
        // here.
        long nextPeriod = handler.getTimeoutPeriod();

        // If the next period is not greater than zero, key.attach(null) will
        // keep this channel in a infinite time
        if (nextPeriod > 0) {
            key.attach(now + nextPeriod);
        } else {
            key.attach(null);
        }
    }

    /**
     * Adds a new socket to the manager. Remember to close this channel yourself
     * when you rather remove them from this manager.
     * @param channel
     * @param handler
     * @param now
     * @throws IOException
     */
    private void registerChannel(SocketChannel channel, ConnectionHandler handler,
            long now) throws IOException {
        // If the acceptation fail (rarely fails), do nothing
        if (channel == null) {
            return;
        }

        // The new socket is queued to be read by NIO. No blocking code should
        // be called on frontend, neither during the handleConnection().
        channel.configureBlocking(false);

        // This socket is ready to be read
		channel.register(selector, SelectionKey.OP_READ);

        // The connected handler is started
        handler.setChannel(channel);
        // The handler is started before it is added to sessions, so it gets no data or timeout
        // before start() returns.
        handler.start();

        // This socket is added to current sessions
        sessions.put(channel, handler);
        
        // We still does not know the timeout, it's time to calculate it
        SelectionKey key = channel.keyFor(selector);
        // Needs the sessions entry just added, because resetTimeout looks the handler up there.
        resetTimeout(key, now);
    }

    /**
     * Reads all the available data from a ready channel. NEVER BLOCK, since
     * the connection is configured as non-blocking, the low level implementation
     * will return whenever there are no more bytes to read.
     *
     * @param channel
     * @return The data, or null if connection has been closed
     */
    private String readData(SocketChannel channel) {
        try {
            StringBuilder buffer = new StringBuilder();
            CharBuffer chars = CharBuffer.allocate(BUFFER_SIZE);
            boolean received = false;

            // The buffer is shared by all channels; that is possible only because a single thread
            // reads.
            rawBuffer.clear();
            // The bytes of a character that this channel's last read split come first.
            ByteBuffer split = splitChars.remove(channel);
            if (split != null) {
                rawBuffer.put(split);
            }
            // When channel.read returns 0, all bytes available on channel has
            // been readed
            while (channel.read(rawBuffer) > 0) {
                received = true;
                // The bytes of a character split by the BUFFER_SIZE boundary stay in rawBuffer,
                // and compact() keeps them ahead of the next bytes read.
                rawBuffer.flip();
                CoderResult result = decoder.decode(rawBuffer, chars, false);
                if (result.isError()) {
                    result.throwException();
                }
                buffer.append(chars.flip());
                chars.clear();
                rawBuffer.compact();
            }

            // It is possible to check whether the user has properly disconnected
            // or not, since channels detected for reading are always waiting
            // data. A quick way to detect this is returning a null value.
            if (!received) {
                // Null makes the caller close the channel and dispose of its handler; a read error
                // leads to the same result.
                return null;
            }
            // A character split at the end of the data is completed by the next read.
            if (rawBuffer.position() > 0) {
                rawBuffer.flip();
                splitChars.put(channel, ByteBuffer.allocate(rawBuffer.remaining()).put(rawBuffer).flip());
            }

            return buffer.toString();
        } catch (IOException ex) {
            logger.error("IO exception", ex);
            return null;
        }
    }

    /**
     * Stops the thread forever.
     */
    void stopSelecting() {
        // Meant to be called from another thread; wakeup() makes a blocked select return at once
        // so the flag is seen.
        accepting = false;

        //	Waking the selector up so the loop sees the flag
        selector.wakeup();
    }

}
