/*
 * Starts an XJSP server whose recording handler serves the silbops feature, points a JSilbopsOuter
 * at it through the output's host and port properties, and checks that one published result
 * arrives as a single publish message. Its payload maps each attribute name to a JSON array that
 * decodes to the same Value as the original object. startSilbopsServer is also used by
 * SilbopsOuterServiceTest.
 */
package org.ow2.jasmine.probe.outers.silbops.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evvelio.silbops.model.Value;
import com.evvelio.xjsp.RecordingHandler;
import com.evvelio.xjsp.XJSPServer;
import com.evvelio.xjsp.features.ImmutableMessage;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.junit.jupiter.api.Test;
import org.ow2.jasmine.probe.JasmineOutput;
import org.ow2.jasmine.probe.outer.JasmineOuterException;

/**
 * The outer publishes each result to the Silbops server as one publication of typed values.
 */
class JSilbopsOuterTest {

    /**
     * An XJSP server on localhost that serves the silbops feature with the given handler.
     */
    static XJSPServer startSilbopsServer(int port, RecordingHandler silbops) throws IOException {
        XJSPServer server = new XJSPServer("localhost", port);
        server.addHandler(silbops);
        server.start();
        return server;
    }

    @Test
    void publishesEachResultAsOnePublication() throws Exception {
        int port = RecordingHandler.freePort();
        RecordingHandler silbops = new RecordingHandler("silbops");
        XJSPServer server = startSilbopsServer(port, silbops);

        JSilbopsOuter outer = new JSilbopsOuter(new JasmineOutput("out", Map.of("host", "localhost", "port", Integer.toString(port))));
        try {
            outer.start();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("state", "up");
            result.put("heap", 1024L);
            result.put("cpu", 0.5);
            outer.publishData(result);

            ImmutableMessage publication = silbops.next();
            assertEquals("publish", publication.getType());
            Map<?, ?> payload = (Map<?, ?>) publication.getPayload();
            assertEquals(result.keySet(), payload.keySet());
            for (String name : result.keySet()) {
                // Both sides are compared as Value, so the check does not depend on the exact JSON
                // layout.
                assertEquals(Value.fromObject(result.get(name)), Value.fromJSON((JSONArray) payload.get(name)));
            }

            // Boolean is none of String, Long or Double, so publishing it must fail.
            assertThrows(JasmineOuterException.class, () -> outer.publishData(Map.of("up", Boolean.TRUE)));
        } finally {
            // Runs whether or not an assertion failed; the outer is stopped before the server it
            // is connected to.
            outer.stop();
            server.stop();
        }
    }

}
