/*
 * Checks SilbopsOuterService twice: once as plain Java against a live XJSP server, where getOuter
 * caches one outer per output name and hands it back already started, and once through its
 * InstanceManager constructor with a mocked manager. In the second test the manager registers the
 * outputType field and the start, stop and getOuter methods. The test then verifies that method
 * calls report entry, exit and errors to the manager, and that the field is read through onGet and
 * written through onSet.
 */
package org.ow2.jasmine.probe.outers.silbops.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.evvelio.xjsp.RecordingHandler;
import com.evvelio.xjsp.XJSPServer;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Set;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.jupiter.api.Test;
import org.ow2.jasmine.probe.JasmineOutput;
import org.ow2.jasmine.probe.outer.JasmineOuter;
import org.ow2.jasmine.probe.outer.JasmineOuterException;

/**
 * The service keeps one started outer per output name, and under iPOJO its calls and its field go
 * through the instance manager.
 */
class SilbopsOuterServiceTest {

    /**
     * The manager's name for getOuter(JasmineOutput): the method name, a dollar sign, then the
     * parameter's class name with dots turned into underscores.
     */
    private static final String GET_OUTER = "getOuter$org_ow2_jasmine_probe_JasmineOutput";

    private static JasmineOutput output(String name, int port) {
        return new JasmineOutput(name, Map.of("host", "localhost", "port", Integer.toString(port)));
    }

    @Test
    void makesOneStartedOuterPerOutputName() throws Exception {
        int port = RecordingHandler.freePort();
        RecordingHandler silbops = new RecordingHandler("silbops");
        XJSPServer server = JSilbopsOuterTest.startSilbopsServer(port, silbops);

        SilbopsOuterService service = new SilbopsOuterService();
        service.start();
        JasmineOuter first = service.getOuter(output("a", port));
        JasmineOuter other = service.getOuter(output("b", port));
        try {
            // A new JasmineOutput with the same name returns the cached outer, so lookup goes by
            // name, not by object.
            assertSame(first, service.getOuter(output("a", port)));
            assertNotSame(first, other);
            // Publishing works without calling start on the outer, which shows getOuter started
            // it.
            first.publishData(Map.of("started", 1L));
            assertEquals("publish", silbops.next().getType());
        } finally {
            first.stop();
            other.stop();
            service.stop();
            server.stop();
        }
    }

    @Test
    void goesThroughTheInstanceManager() throws Exception {
        InstanceManager manager = mock(InstanceManager.class);
        when(manager.getRegistredFields()).thenReturn(Set.of("outputType"));
        when(manager.getRegistredMethods()).thenReturn(Set.of("start", "stop", GET_OUTER));
        // Reads of outputType answer with this value rather than the object's own field.
        when(manager.onGet(any(), eq("outputType"))).thenReturn("silbops");
        Constructor<SilbopsOuterService> constructor = SilbopsOuterService.class.getDeclaredConstructor(InstanceManager.class);
        constructor.setAccessible(true);
        SilbopsOuterService service = constructor.newInstance(manager);

        service.start();
        verify(manager).onEntry(same(service), eq("start"), any());
        verify(manager).onExit(service, "start", null);

        // No server was started on this fresh port, so starting the outer fails and getOuter
        // throws.
        JasmineOutput nowhere = output("nowhere", RecordingHandler.freePort());
        assertThrows(JasmineOuterException.class, () -> service.getOuter(nowhere));
        verify(manager).onEntry(same(service), eq(GET_OUTER), any());
        verify(manager).onError(same(service), eq(GET_OUTER), any(JasmineOuterException.class));

        assertEquals("silbops", service.__getoutputType());
        service.__setoutputType("other");
        verify(manager).onSet(service, "outputType", "other");
    }

}
