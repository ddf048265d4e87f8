/*
 * Drives the client side of the handshake. start() sends the client's header, announcing each
 * prefix as "prefix=featureName", and opens the messages array. newData() then walks the server's
 * reply through the NegotiationPhase steps, trimming each consumed piece from the shared
 * connection buffer. Once the server's "messages" key and "[" are read, the connection is handed
 * to a SessionState built on the same prefix map.
 */
package com.evvelio.xjsp.session;

import com.evvelio.xjsp.XJSPConstants;
import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.FeatureMap;
import com.evvelio.xjsp.json.JSONUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientNegotiationState implements ConnectionState {
    /**
     * Matches only at the very start of the buffer, so leading text other than whitespace keeps
     * the phase where it is until more data arrives; MESSAGE_PATTERN works the same way for the
     * comma, the messages key and the opening bracket.
     */
    static final Pattern START_PATTERN = Pattern.compile("^\\s*\\{\\s*\"header\"\\s*:\\s*");
    static final Pattern MESSAGE_PATTERN = Pattern.compile("^\\s*,\\s*\"messages\"\\s*:\\s*\\[\\s*");
    private static final String OPENING_FRAGMENT = "{\n\"header\": {\"protocol\": \"xjsp\", \"version\" : \"1.0\", \"features\": [%s]},\n\"messages\":[";
    private static final Logger logger = LoggerFactory.getLogger(ClientNegotiationState.class);

    private final JSONParser parser;
    private final FeatureMap prefixes;
    private NegotiationPhase phase;

    public ClientNegotiationState(FeatureMap prefixes) {
        parser = new JSONParser();
        this.phase = NegotiationPhase.start;
        this.prefixes = prefixes;
    }

    @Override
    public void start(ConnectionContext context) throws ConnectionException {
        StringBuilder features = new StringBuilder();
        // Example: a prefix "c" resolving to a feature named "chat" yields the entry "c=chat";
        // each later prefix adds ", " before its entry, and an empty map leaves the features
        // brackets empty.
        for (String prefix : prefixes.getAllPrefixes()) {
            if (features.length() > 0) {
                features.append(", ");
            }
            features.append("\"").append(prefix).append("=").append(prefixes.resolveFeature(prefix).getFeatureName()).append("\"");
        }

        context.getChannel().sendFragment(String.format(OPENING_FRAGMENT, features.toString()));
    }

    @Override
    public void newData(ConnectionContext context) throws ConnectionException {
        NegotiationPhase newPhase;
        // consumeData returns the next phase, or null when the buffer holds too little, so one
        // chunk of data can advance through several phases in a single call.
        while ((newPhase = consumeData(context.getBuffer())) != null) {
            phase = newPhase;
        }

        // If we reached the finished state, install a SessionState.
        if (phase == NegotiationPhase.finished) {
            // Any text left after "[" stays in the buffer for SessionState, which handles it as
            // it starts.
            context.setState(new SessionState(prefixes));
        }
    }

    @Override
    public long getTimeoutPeriod(ConnectionContext context) {
        return XJSPConstants.RESPONSE_TIMEOUT;
    }

    @Override
    public void timeout(ConnectionContext context) throws ConnectionException {
        logger.error("Expired timeout in negotiation");
        context.getChannel().close();
    }

    /**
     * Each case consumes at most one piece of the handshake and returns the phase it leads to;
     * null means wait for more data, and the finished phase always returns null, which ends the
     * loop in newData.
     */
    private NegotiationPhase consumeData(StringBuilder buffer) throws ConnectionException {
        Matcher m;
        switch (phase) {
            case start:
                // {\s*"header"\s*:\s*
                m = START_PATTERN.matcher(buffer);
                if (m.find()) {
                    buffer.replace(0, m.end(), "");
                    return NegotiationPhase.header;
                }
                return null;
            case header:
                try {
                    String header = JSONUtil.extractStanza(buffer);
                    // A null stanza is treated as an incomplete header; the phase stays header and
                    // the buffer is read again on the next newData.
                    if (header == null) {
                        return null;
                    }

                    JSONObject jsonHeader = (JSONObject) parser.parse(header);

                    // Check the header
                    validateHeader(jsonHeader);

                    // Go to 'messages'
                    return NegotiationPhase.messages;
                } catch (ParseException ex) {
                    throw new ConnectionException(ConnError.ProtocolSyntaxError, "Invalid header: " + ex.getMessage());
                }
            case messages:
                m = MESSAGE_PATTERN.matcher(buffer);
                if (m.find()) {
                    buffer.replace(0, m.end(), "");
                    return NegotiationPhase.finished;
                }
                return null;
            case finished:
                // Nothing to do
                return null;
            default:
                throw new IllegalStateException("Unexpected exception");
        }
    }

    /**
     * Only the protocol value is checked exactly; any string version is accepted, while a missing
     * or non-string version, or a non-string protocol, raises NegotiationFieldError, on which
     * ConnectionContext closes the connection.
     */
    private void validateHeader(JSONObject jsonHeader) throws ConnectionException {
        try {
            String protocol = (String) jsonHeader.get("protocol");
            if (!"xjsp".equals(protocol)) {
                throw new ConnectionException(ConnError.NegotiationFieldError, "header.protocol");
            }
        } catch (NullPointerException | ClassCastException ex) {
            throw new ConnectionException(ConnError.NegotiationFieldError, "header.protocol");
        }

        try {
            String version = (String) jsonHeader.get("version");
            if (version == null) {
                throw new ConnectionException(ConnError.NegotiationFieldError, "header.version");
            }
        } catch (NullPointerException | ClassCastException ex) {
            throw new ConnectionException(ConnError.NegotiationFieldError, "header.version");
        }
    }
}
