/*
 * Runs a TextServer whose factory builds a new numbered handler per connection; every callback
 * becomes a text event on one queue that the test thread drains with await. With two sockets it
 * checks per-handler start, data routed to the right handler, repeated timeouts for the handler
 * with a 100 ms period, a UTF-8 character split over two writes arriving as one string, and
 * dispose on close.
 */
package com.evvelio.xjsp.textstream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.evvelio.xjsp.RecordingHandler;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * One loop thread serving several connections: text, timeouts and disposal per handler.
 */
class TextServerTest {

    /**
     * Written from the server's thread and read from the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Waits for the event, skipping the others, five seconds at most.
     */
    private void await(String expected) throws InterruptedException {
        // Each poll waits up to five seconds; non-matching events are dropped, so they cannot be
        // awaited afterwards.
        String event;
        do {
            event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(event, "no " + expected);
        } while (!event.equals(expected));
    }

    @Test
    void servesEachConnectionWithItsOwnHandler() throws Exception {
        AtomicInteger handlers = new AtomicInteger();
        int port = RecordingHandler.freePort();
        TextServer server = new TextServer("localhost", port, () -> new ConnectionHandler() {

            // Set when the factory builds the handler; the test expects the first socket to get 1.
            private final int number = handlers.incrementAndGet();

            @Override
            public void setChannel(SocketChannel channel) {
            }

            @Override
            public void start() {
                events.add(number + " start");
            }

            @Override
            public void newData(String data) {
                events.add(number + " " + data);
            }

            @Override
            public void timeout() {
                events.add(number + " timeout");
            }

            @Override
            public long getTimeoutPeriod() {
                // Only handler 1 asks for a timeout period.
                return number == 1 ? 100L : 0L;
            }

            @Override
            public void dispose() {
                events.add(number + " dispose");
            }

        });
        server.start();

        try (Socket first = new Socket("localhost", port); Socket second = new Socket("localhost", port)) {
            await("1 start");
            await("2 start");
            second.getOutputStream().write("to two".getBytes(UTF_8));
            await("2 to two");
            first.getOutputStream().write("to one".getBytes(UTF_8));
            await("1 to one");
            await("1 timeout");
            await("1 timeout");
            // A character split between two reads.
            byte[] split = "\u00e9".getBytes(UTF_8);
            first.getOutputStream().write(split, 0, 1);
            // The pause puts the two bytes in separate reads; one expected event shows the partial
            // byte is held until the rest arrives.
            Thread.sleep(200);
            first.getOutputStream().write(split, 1, 1);
            await("1 \u00e9");
            second.close();
            await("2 dispose");
        } finally {
            server.stop();
        }
    }

}
