/*
 * Carries an open XJSP session after negotiation. On entry it builds a Session whose close()
 * notifies the context's listeners and switches to ClosingState, announces that session to the
 * listeners, then handles any data already buffered. Each complete stanza is parsed as a JSON
 * message, its "prefix:type" is split and resolved through the feature map, and the message goes
 * to that feature's handler; a bare "]}" from the client is answered in kind and ends the
 * connection.
 */
package com.evvelio.xjsp.session;

import com.evvelio.xjsp.XJSPConstants;
import com.evvelio.xjsp.errors.ConnError;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.FeatureMap;
import com.evvelio.xjsp.features.ImmutableMessage;
import com.evvelio.xjsp.features.Session;
import com.evvelio.xjsp.features.SessionListener;
import com.evvelio.xjsp.json.JSONUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an active XJSP session.
 */
public class SessionState implements ConnectionState {
    private static final Logger logger = LoggerFactory.getLogger(SessionState.class);
    
    /**
     * Current active message handlers for the session.
     */
    private final FeatureMap features;
    /** 
     * Current active Session for the context, if there is one.
     */
    private Session session;
    /**
     * Whether the session has been marked as closed.
     */
    private boolean closed;

    /**
     * Create a new session state.
     */
    public SessionState(FeatureMap features) {
        this.features = features;
        this.session = null;
        this.closed = false;
    }
    
    @Override
    public void start(final ConnectionContext context) throws ConnectionException {
        // Listeners receive the same Session object at creation and at close, since both read the
        // session field.
        session = new AbstractSession(context.getChannel(), features) {
            @Override
            public void close() {
                for (SessionListener listener : context.getSessionListeners()) {
                    listener.sessionClosed(SessionState.this.session);
                }
                // Goes through the synchronized close below, so repeated close() calls switch to
                // ClosingState only once.
                SessionState.this.close(context);
            }
        };
        for (SessionListener listener : context.getSessionListeners()) {
            listener.sessionCreated(session);
        }
        // Messages that came in the same data as the end of the negotiation are handled now.
        newData(context);
    }
    
    @Override
    public void newData(ConnectionContext context) throws ConnectionException {
        JSONParser parser = new JSONParser();
           
        String stanza;
        try {
            // Loops until no complete stanza is left, so several messages arriving in one chunk
            // are handled in order.
            while ((stanza = JSONUtil.extractStanza(context.getBuffer())) != null) {
                if ("]}".equals(stanza)) {
                    // Client has sent the closing fragment as well
                    // Send one back and exit
                    context.getChannel().sendFragment("]}");
                    context.dispose();
                } else {
                    try {
                        JSONObject json = (JSONObject)parser.parse(stanza);
                        handleMessage(json, context);
                    } catch (ParseException ex) {
                        throw new ConnectionException(ConnError.ProtocolSyntaxError, "Invalid stanza: " + ex.getMessage());
                    }
                }
            }
        } catch (ParseException ex) {
            // Parse errors become ProtocolSyntaxError, on which ConnectionContext closes the
            // connection.
            throw new ConnectionException(ConnError.ProtocolSyntaxError, ex.getMessage());
        }
    }

    @Override
    public long getTimeoutPeriod(ConnectionContext context) {
        // 0 while nothing partial is buffered; RESPONSE_TIMEOUT once part of a stanza is waiting
        // for the rest.
        if (context.getBuffer().toString().isEmpty()) {
            return 0L;
        }
        return XJSPConstants.RESPONSE_TIMEOUT;
    }

    @Override
    public void timeout(ConnectionContext context) throws ConnectionException {
        // Only a partial stanza counts: it is discarded, and MessageTimeout is reported to the
        // client as an error message while the connection stays open.
        if (!context.getBuffer().toString().isEmpty()) {
            context.getBuffer().setLength(0);
            throw new ConnectionException(ConnError.MessageTimeout);
        }
    }

    @SuppressWarnings("unchecked")
	private void handleMessage(JSONObject json, ConnectionContext context) throws ConnectionException {
        // containsKey is used, so a key present with a null value passes; id may be null, whereas
        // a null type fails the check just below.
        hasFields(json, new String[]{"type", "id", "message"});
        
        // type must be a string and id a string or null; anything else is a field error.
        if (!(json.get("type") instanceof String)) {
            throw new ConnectionException(ConnError.MessageFieldError, "type");
        }
        if (json.get("id") != null && !(json.get("id") instanceof String)) {
            throw new ConnectionException(ConnError.MessageFieldError, "id");
        }
        
        // Get the message type
        String[] type = ((String)json.get("type")).split(":");
        // String.split drops trailing empty parts, so "c:send" gives ["c", "send"] but "c:" gives
        // only ["c"] and "c:a:b" gives three parts; both of the latter are rejected.
        if (type.length != 2) {
            throw new ConnectionException(ConnError.MessageFieldError, "type");
        }
        
        FeatureHandler feature = features.resolveFeature(type[0]);
        if (feature == null) {
            throw new ConnectionException(ConnError.UnknownPrefix, type[0], (String)json.get("id"));
        }
        
        // The message carries the full feature name resolved from the prefix, not the prefix the
        // client used.
        ImmutableMessage message = new ImmutableMessage(feature.getFeatureName(), type[1], json.get("message"), (String)json.get("id"));
        try {
            // Any exception from the handler becomes ApplicationError tagged with the message id,
            // so the client gets an error reply and the connection stays open.
            feature.handleMessage(message, session);
        } catch (Exception ex) {
            logger.warn("Application error when handling message", ex);
            throw new ConnectionException(ConnError.ApplicationError, ex.getMessage(), message.getId());
        }
    }

    private synchronized void close(ConnectionContext context) {
        if (!closed) {
            closed = true;
            context.setState(new ClosingState());
        }
    }

    private static void hasFields(JSONObject json, String[] keys) throws ConnectionException {
        for (String key : keys) {
            if (!json.containsKey(key)) {
                throw new ConnectionException(ConnError.MessageFieldError, key);
            }
        }
    }
}
