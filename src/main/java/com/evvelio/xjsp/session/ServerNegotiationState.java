/*
 * Runs the server side of the handshake. It sends nothing on start; newData() reads the client's
 * header through the NegotiationPhase steps, consuming each piece from the shared connection
 * buffer, checks the header and maps each announced "prefix=feature" pair to a registered handler.
 * When the client's "messages" key and "[" have been read, it answers with its own header fragment
 * and hands the connection to a SessionState that resolves prefixes through the map built here.
 */
package com.evvelio.xjsp.session;

import com.evvelio.xjsp.XJSPConstants;
import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.DefaultFeatureMap;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.json.JSONUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side of the XJSP protocol negotiation: reads the client's header,
 * maps the requested feature prefixes and answers with the server's header.
 */
public class ServerNegotiationState implements ConnectionState {

    static final Pattern START_PATTERN = Pattern.compile("^\\s*\\{\\s*\"header\"\\s*:\\s*");
    static final Pattern MESSAGE_PATTERN = Pattern.compile("^\\s*,\\s*\"messages\"\\s*:\\s*\\[\\s*");
    private static final String OPENING_FRAGMENT = "{\n\"header\": {\"protocol\" : \"xjsp\", \"version\" : \"1.0\"},\n\"messages\":[";
    private static final Logger logger = LoggerFactory.getLogger(ServerNegotiationState.class);
    
    /**
     * Registered handlers keyed by full feature name; the client's announcements are only looked
     * up here.
     */
    private final Map<String, FeatureHandler> handlers;
    private final JSONParser parser;
    /**
     * Starts empty and is filled only from the client's features list.
     */
    private final DefaultFeatureMap prefixes;
    private NegotiationPhase phase;
    
    public ServerNegotiationState(Map<String, FeatureHandler> handlers) {
        this.handlers = handlers;
        this.phase = NegotiationPhase.start;
        this.parser = new JSONParser();
        this.prefixes = new DefaultFeatureMap();
    }

    /**
     * Sends nothing: the server's header goes out in newData, after the client's header has been
     * read and accepted.
     */
    @Override
    public void start(ConnectionContext context) throws ConnectionException {
    }

    @Override
    public void newData(ConnectionContext context) throws ConnectionException {
        NegotiationPhase newPhase;
        // Each consumeData call advances at most one phase, so a single chunk holding the whole
        // client opening moves straight from start to finished.
        while ((newPhase = consumeData(context.getBuffer())) != null) {
            phase = newPhase;
        }
        
        // If we reached the finished state, install a SessionState.
        if (phase == NegotiationPhase.finished) {
            // The fragment has to be sent before setState, because SessionState.start handles any
            // messages already buffered and their replies must follow the server's header.
            context.getChannel().sendFragment(OPENING_FRAGMENT);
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
                    if (header == null) {
                        return null;
                    }
        
                    JSONObject jsonHeader = (JSONObject)parser.parse(header);
                    
                    // Check the header
                    validateHeader(jsonHeader);
                    // Validation runs first so extractFeaturePrefixes can rely on features being
                    // an array of strings; a feature it cannot map throws before the phase moves
                    // on, so the phase stays header.
                    extractFeaturePrefixes(jsonHeader);
                    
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
     * Besides the protocol and version checks shared with the client side, features, when present,
     * must be a JSON array of strings; anything else gives NegotiationFieldError, which closes the
     * connection.
     */
    private void validateHeader(JSONObject jsonHeader) throws ConnectionException {
        try {
            String protocol = (String)jsonHeader.get("protocol");
            if (!"xjsp".equals(protocol)) {
                throw new ConnectionException(ConnError.NegotiationFieldError, "header.protocol");
            }
        } catch (NullPointerException | ClassCastException ex) {
            throw new ConnectionException(ConnError.NegotiationFieldError, "header.protocol");
        }

        try {
            String version = (String)jsonHeader.get("version");
            if (version == null) {
                throw new ConnectionException(ConnError.NegotiationFieldError, "header.version");
            }
        } catch (NullPointerException | ClassCastException ex) {
            throw new ConnectionException(ConnError.NegotiationFieldError, "header.version");
        }

        try {
            if (jsonHeader.containsKey("features")) {
                JSONArray features = (JSONArray)jsonHeader.get("features");
                for (Object feature : features) {
                    // The cast is only a type check: a non-string element throws
                    // ClassCastException, turned into the field error below.
                    String strFeature = (String) feature;
                }
            }
        } catch (NullPointerException | ClassCastException ex) {
            throw new ConnectionException(ConnError.NegotiationFieldError, "header.features");
        }
    }

    private void extractFeaturePrefixes(JSONObject jsonHeader) throws ConnectionException {
        // Change prefixes
        if (jsonHeader.containsKey("features")) {
            JSONArray features = (JSONArray)jsonHeader.get("features");
            for (Object feature : features) {
                // Example: "c=chat" splits into ["c", "chat"], mapping prefix "c" to the handler
                // registered as "chat"; "c" alone gives one part and fails below, and "c=a=b"
                // gives three, of which only "a" is looked up.
                String pair[] = ((String)feature).split("=");
                if (pair.length < 2) {
                    throw new ConnectionException(ConnError.NegotiationFieldError, "header.features");
                }
                FeatureHandler handler = handlers.get(pair[1]);
                
                // UnavailableFeature is not among the errors ConnectionContext closes on, so the
                // client receives an error message naming the feature instead.
                if (handler == null) {
                    throw new ConnectionException(ConnError.UnavailableFeature, pair[1]);
                }
                
                prefixes.mapFeature(pair[0], handler);
            }
        }
    }
}
