/*
 * Runs a real XJSPServer on a free loopback port for each test and drives it either with an
 * XJSPConnectionBuilder client or with RawPeer, which writes protocol text by hand and splits the
 * replies with JSONUtil.extractStanza. The server's echo and core-feature handlers queue what they
 * receive, and the session listener records created and closed events in a queue, so each test
 * waits on those queues with five-second timeouts rather than sleeping. The tests cover
 * negotiation, messages in both directions, the closing exchange, the error codes reported for bad
 * messages, and headers that make the server drop the connection.
 */
package com.evvelio.xjsp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.features.ImmutableMessage;
import com.evvelio.xjsp.features.Session;
import com.evvelio.xjsp.features.SessionListener;
import com.evvelio.xjsp.json.JSONUtil;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * XJSP server and client over loopback: negotiation, messages both ways, closing from either
 * side, and the errors reported to the peer.
 */
class XJSPServerTest {

    /**
     * Server handler for the echo feature; tests read from it what the server received.
     */
    private final RecordingHandler echo = new RecordingHandler("echo");

    /**
     * Receives the core XJSP feature's messages on the server, such as the errors a client sends.
     */
    private final RecordingHandler serverErrors = new RecordingHandler(XJSPConstants.XJSP_FEATURE);

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Set in the listener callback and read by the test thread, hence volatile.
     */
    private volatile Session serverSession;

    private XJSPServer server;

    private int port;

    @BeforeEach
    void startServer() throws IOException {
        port = RecordingHandler.freePort();
        server = new XJSPServer("localhost", port);
        server.addHandler(echo);
        server.addHandler(serverErrors);
        server.addSessionListener(new SessionListener() {

            @Override
            public void sessionCreated(Session session) {
                serverSession = session;
                events.add("created");
            }

            @Override
            public void sessionClosed(Session session) {
                // The distinct label lets a test tell that the closed session is the one
                // sessionCreated was given.
                events.add(session == serverSession ? "closed" : "closed another");
            }

        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A preemptive timeout fails the test rather than hanging when stop blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(5), server::stop);
    }

    @Test
    void serverNegotiatesAndHandsEachMessageToItsFeature() throws Exception {
        // The client maps prefix "e" to echo, while sendMessage names the feature, not the prefix.
        Session client = new XJSPConnectionBuilder().addFeatureHandler("e", new RecordingHandler("echo")).connect("localhost", port);
        assertEquals("created", events.poll(5, TimeUnit.SECONDS));

        client.sendMessage("echo", "greet", "one");
        client.sendMessage("echo", "greet", "two");
        ImmutableMessage first = echo.next();
        assertEquals("echo", first.getFeature());
        assertEquals("greet", first.getType());
        assertEquals("one", first.getPayload());
        // The id is the sender's own counter as text, so the first message sent carries "1".
        assertEquals("1", first.getId());
        assertEquals("two", echo.next().getPayload());
        // The handler gets the very session the listener was given at creation.
        assertSame(serverSession, echo.session);

        assertTimeoutPreemptively(Duration.ofSeconds(5), client::close);
    }

    @Test
    void clientSendsReceivesAndCloses() throws Exception {
        RecordingHandler clientEcho = new RecordingHandler("echo");
        Session client = new XJSPConnectionBuilder().addFeatureHandler("e", clientEcho).connect("localhost", port);

        client.sendMessage("echo", "ping", "hello");
        ImmutableMessage ping = echo.next();
        // Replying through the session the handler got sends the pong back to that same client.
        echo.session.sendMessage("echo", "pong", "hello back");
        ImmutableMessage pong = clientEcho.next();
        assertEquals("echo", pong.getFeature());
        assertEquals("pong", pong.getType());
        assertEquals("hello back", pong.getPayload());

        client.sendErrorMessage(42, "bad ping", ping.getId());
        ImmutableMessage error = serverErrors.next();
        assertEquals("error", error.getType());
        // Code 42 comes back as a Long, since json-simple parses whole numbers as Long.
        assertEquals(Map.of("code", 42L, "message", "bad ping", "id", ping.getId()), error.getPayload());

        assertTimeoutPreemptively(Duration.ofSeconds(5), client::close);
    }

    @Test
    void serverSideCloseTellsListenersAndEndsWithClosingExchange() throws Exception {
        try (RawPeer peer = new RawPeer(port, "\"e=echo\"", "")) {
            assertEquals("created", events.poll(5, TimeUnit.SECONDS));

            // Closing from the server tells the listener and sends "]}"; the peer's answering "]}"
            // completes the exchange, after which the server closes its end and read returns -1.
            serverSession.close();
            assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
            assertEquals("]}", peer.nextStanza());
            peer.send("]}");
            assertEquals(-1, peer.socket.getInputStream().read());
        }
    }

    @Test
    void reportsMessageErrorsToThePeerAndGoesOn() throws Exception {
        // The first message comes in the same data as the header.
        try (RawPeer peer = new RawPeer(port, "\"e=echo\"", "{\"type\": \"e:t\", \"message\": 1}")) {
            // Without an id the error refers to no message, and its text names the missing field.
            assertError(ConnError.MessageFieldError, "id", null, peer.nextPayload());
            // A type without a colon has no prefix and is reported as a type field error.
            peer.send(", {\"type\": \"et\", \"id\": \"2\", \"message\": 1}");
            assertError(ConnError.MessageFieldError, "type", null, peer.nextPayload());
            peer.send(", {\"type\": \"zz:t\", \"id\": \"3\", \"message\": 1}");
            // An unmapped prefix is reported with the prefix as text and the offending message's
            // id.
            assertError(ConnError.UnknownPrefix, "zz", "3", peer.nextPayload());
            peer.send(", {\"type\": \"e:fail\", \"id\": \"4\", \"message\": 1}");
            // A handler exception becomes an application error carrying the exception's message.
            assertError(ConnError.ApplicationError, "failed on purpose", "4", peer.nextPayload());
            peer.send(", {\"type\": null, \"id\": \"7\", \"message\": 1}");
            assertError(ConnError.MessageFieldError, "type", null, peer.nextPayload());
            // An id given as a number rather than a string is rejected like a missing one.
            peer.send(", {\"type\": \"e:t\", \"id\": 8, \"message\": 1}");
            assertError(ConnError.MessageFieldError, "id", null, peer.nextPayload());

            peer.send(", {\"type\": \"e:t\", \"id\": \"5\", \"message\": \"still here\"}");
            // Message 4 was queued before its handler threw, and message 5 arriving after all the
            // errors shows the session went on.
            assertEquals("4", echo.next().getId());
            assertEquals("still here", echo.next().getPayload());

            // Text that is not valid JSON is not answered with an error message; the server drops
            // the connection instead.
            peer.send(", {\"type\": \"e:t\", \"id\": \"6\", \"message\": nonsense}");
            assertEquals(-1, peer.socket.getInputStream().read());
        }

        // Not an object, another protocol, no version, features of the wrong type.
        for (String header : new String[] {"[\"xjsp\"]", "{\"protocol\": \"http\", \"version\": \"1.0\"}", "{\"protocol\": \"xjsp\"}",
                "{\"protocol\": \"xjsp\", \"version\": \"1.0\", \"features\": \"e=echo\"}"}) {
            // Each rejected header makes the server close the socket, seen as end of stream; the
            // five-second read timeout fails the test if it does not.
            try (Socket socket = new Socket("localhost", port)) {
                socket.setSoTimeout(5000);
                socket.getOutputStream().write(("{\"header\": " + header + ", \"messages\": [").getBytes(UTF_8));
                assertEquals(-1, socket.getInputStream().read(), header);
            }
        }
    }

    /**
     * Codes are compared as Long because json-simple parsed the payload; an absent id reads as
     * null.
     */
    private static void assertError(ConnError expected, String message, String id, JSONObject payload) {
        assertEquals((long) expected.getCode(), payload.get("code"));
        assertEquals(message, payload.get("message"));
        assertEquals(id, payload.get("id"));
    }

    /**
     * A peer that speaks the protocol by hand over a plain socket.
     */
    private static class RawPeer implements AutoCloseable {

        private final Socket socket;

        private final StringBuilder received = new StringBuilder();

        RawPeer(int port, String features, String firstMessages) throws IOException {
            socket = new Socket("localhost", port);
            socket.setSoTimeout(5000);
            // The features list maps prefixes to features, so "e=echo" lets messages typed "e:..."
            // reach echo; firstMessages goes out in the same write as the header.
            send("{\"header\": {\"protocol\": \"xjsp\", \"version\": \"1.0\", \"features\": [" + features + "]},\n\"messages\": [" + firstMessages);
            String opening = "\"messages\":[";
            // Reads until the server's messages array has opened, then drops everything up to it,
            // so later stanzas start at the array's first element; the search needs the server to
            // write "messages":[ with no spaces.
            while (received.indexOf(opening) < 0) {
                read();
            }
            received.delete(0, received.indexOf(opening) + opening.length());
        }

        void send(String text) throws IOException {
            socket.getOutputStream().write(text.getBytes(UTF_8));
        }

        String nextStanza() throws Exception {
            String stanza;
            // extractStanza leaves the buffer unchanged while a stanza is incomplete, so reading
            // more and retrying is enough.
            while ((stanza = JSONUtil.extractStanza(received)) == null) {
                read();
            }
            return stanza;
        }

        /**
         * The payload of the next message, which must be an XJSP error.
         */
        JSONObject nextPayload() throws Exception {
            JSONObject message = (JSONObject) JSONValue.parse(nextStanza());
            assertEquals("xjsp:error", message.get("type"));
            return (JSONObject) message.get("message");
        }

        private void read() throws IOException {
            byte[] bytes = new byte[1024];
            int count = socket.getInputStream().read(bytes);
            // End of stream while a stanza is still expected becomes an IOException, failing the
            // test.
            if (count < 0) {
                throw new IOException("closed by the server");
            }
            received.append(new String(bytes, 0, count, UTF_8));
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

    }

}
