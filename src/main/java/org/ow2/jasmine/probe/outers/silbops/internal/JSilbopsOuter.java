/*
 * Publishes probe results to a Silbops server over an XJSP session: start opens the session from
 * the output's properties, publishData turns each result into one publish message of typed values,
 * and stop closes the session. The session field is set only by a successful start, so publishData
 * and stop need start to have run first. Messages the server sends on the silbops feature are only
 * logged.
 */
package org.ow2.jasmine.probe.outers.silbops.internal;

import com.evvelio.silbops.model.Value;
import com.evvelio.xjsp.XJSPConnectionBuilder;
import com.evvelio.xjsp.XJSPConstants;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.ImmutableMessage;
import com.evvelio.xjsp.features.Session;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ow2.jasmine.probe.JasmineOutput;
import org.ow2.jasmine.probe.outer.JasmineOuterException;
import org.ow2.jasmine.probe.outers.JOuter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outer that publishes each probe result to the Silbops server of its output, as one publication
 * of typed values over an XJSP session.
 */
public class JSilbopsOuter extends JOuter {

    private static final Logger logger = LoggerFactory.getLogger(JSilbopsOuter.class);

    static final String SILBOPS_FEATURE = "silbops";

    private final JasmineOutput output;

    private Session session;

    public JSilbopsOuter(JasmineOutput output) {
        this.output = output;
    }

    /**
     * Connects to the output's host and port, localhost and XJSPConstants.PORT when absent.
     */
    @Override
    public void start() throws JasmineOuterException {
        Map<String, String> properties = output.getProperties();
        String host = properties.getOrDefault("host", "localhost");
        String port = properties.get("port");
        try {
            // The handler is registered under SILBOPS_FEATURE, the same name it reports as its
            // feature. A non-numeric port makes parseInt throw NumberFormatException, which this
            // IOException catch does not wrap.
            session = new XJSPConnectionBuilder()
                    .addFeatureHandler(SILBOPS_FEATURE, new SilbopsHandler())
                    .connect(host, port == null ? XJSPConstants.PORT : Integer.parseInt(port));
        } catch (IOException ex) {
            // The text shows the raw port property, which reads null when the default port was
            // used.
            throw new JasmineOuterException("Cannot connect to the Silbops server at " + host + ":" + port, ex);
        }
    }

    /**
     * Sends the result as one publication mapping each attribute name to its typed value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void publishData(Map<String, Object> result) throws JasmineOuterException {
        JSONObject publication = new JSONObject();
        for (Map.Entry<String, Object> attribute : result.entrySet()) {
            try {
                // Each value becomes its typed JSON form, such as ["int",42] for a Long 42; a type
                // Value.fromObject rejects, such as an Integer 1, throws IllegalArgumentException.
                publication.put(attribute.getKey(), Value.fromObject(attribute.getValue()).toJSON());
            } catch (IllegalArgumentException ex) {
                // One unsupported attribute aborts the whole publication, so nothing is sent for
                // that result.
                throw new JasmineOuterException("Unsupported value for " + attribute.getKey(), ex);
            }
        }

        try {
            session.sendMessage(SILBOPS_FEATURE, "publish", publication);
        } catch (IOException ex) {
            throw new JasmineOuterException("Cannot publish to the Silbops server", ex);
        }
    }

    @Override
    public void stop() {
        try {
            // A close failure is only logged, so stop never throws for it.
            session.close();
        } catch (IOException ex) {
            logger.error("Error when closing the Silbops session", ex);
        }
    }

    /**
     * Logs what the Silbops server sends on the silbops feature.
     */
    private static class SilbopsHandler implements FeatureHandler {

        @Override
        public String getFeatureName() {
            return SILBOPS_FEATURE;
        }

        @Override
        public void handleMessage(ImmutableMessage message, Session session) {
            logger.info("Silbops server sent {}: {}", message.getType(), message.getPayload());
        }

    }

}
