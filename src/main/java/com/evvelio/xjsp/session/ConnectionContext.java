package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.features.MessageChannel;
import com.evvelio.xjsp.features.SessionListener;
import com.evvelio.xjsp.textstream.ConnectionHandler;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a connection.
 */
public class ConnectionContext implements ConnectionHandler {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionContext.class);
    
    /**
     * start() must run before newData, timeout or getTimeoutPeriod, since all of them call into
     * state.
     */
    private final ConnectionState initialState;
    private ConnectionState state;
    private MessageChannel channel;
    /**
     * Received text not yet consumed; states remove what they parse from the front and leave
     * partial input for the next call.
     */
    private final StringBuilder buffer;
    /**
     * The given list is stored as is, not copied.
     */
    private final List<SessionListener> sessionListeners;

    /**
     * Create a new ConnectionContext that will use the given initial state
     * and no session listeners.
     */
    public ConnectionContext(ConnectionState initialState) {
        this(initialState, new LinkedList<SessionListener>());
    }
    
    /**
     * Create a new ConnectionContext that will use the given initial state.
     * The given session listeners are notified about the sessions created
     * on this connection.
     */
    public ConnectionContext(ConnectionState initialState, List<SessionListener> sessionListeners) {
        this.initialState = initialState;
        this.sessionListeners = sessionListeners;
        this.state = null;
        this.buffer = new StringBuilder();
    }

    @Override
    public void start() {
        setState(initialState);
    }
    
    /**
     * Change the connection state.
     */
    public void setState(ConnectionState state) {
        // The state is assigned before its start runs, so a state that calls setState from newData
        // leaves the newest state current.
        this.state = state;
        try {
            this.state.start(this);
        } catch (ConnectionException ex) {
            handleConnectionException(ex);
        }
    }

    @Override
    public void newData(String data) {
        // Data is appended before the state sees it, so a stanza split across chunks can be parsed
        // once the rest arrives.
        buffer.append(data);
        try {
            state.newData(this);
        } catch (ConnectionException ex) {
            handleConnectionException(ex);
        }
    }

    @Override
    public void setChannel(SocketChannel channel) {
        // channel stays null until this runs, so it must be called before start() for states that
        // send in start.
        this.channel = new MessageChannel(channel);
    }

    /**
     * Get the buffer holding the received data not yet consumed.
     */
    public StringBuilder getBuffer() {
        return buffer;
    }

    
    /** 
     * Get a MessageChannel that sends data to the client.
     */
    public MessageChannel getChannel() {
        return channel;
    }

    /**
     * Get the list of session listeners.
     */
    public List<SessionListener> getSessionListeners() {
        return sessionListeners;
    }
    
    @Override
    public void dispose() {
        // Only closes the channel; state and buffer are left untouched.
        channel.close();
    }

    @Override
    public void timeout() {
        try {
            state.timeout(this);
        } catch (ConnectionException ex) {
            handleConnectionException(ex);
        }
    }

    @Override
    public long getTimeoutPeriod() {
        // Delegates to the current state; SessionState returns 0 when the buffer is empty.
        return state.getTimeoutPeriod(this);
    }
    
    private void handleConnectionException(ConnectionException ex) {
        // Syntax and negotiation errors close the connection; every other error is sent to the
        // client as code, message and optional id, and the connection stays open.
        switch (ex.getError()) {
            case ProtocolSyntaxError:
            case NegotiationError:
            case NegotiationFieldError:
            case NegotiationTimeout:
                logger.error("Closing connection on error: {}", ex.getError());
                dispose();
                break;
            default:
                JSONObject payload = new JSONObject();
                payload.put("code", ex.getErrorCode());
                payload.put("message", ex.getMessage());
                if (ex.getMessageId() != null) {
                    payload.put("id", ex.getMessageId());
                }
                channel.sendErrorMessage(payload);
                break;
        }
    }
}
