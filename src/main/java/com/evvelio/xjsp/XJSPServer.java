/*
 * Implements a TextServer that starts every accepted connection in XJSP server negotiation. The
 * constructor installs a private factory and registers the default XJSP handler under the "xjsp"
 * prefix. The public add and remove methods then reach the same factory through
 * getConnectionFactory. For each connection, the factory creates a ConnectionContext that receives
 * the factory's handler map and session listener list. Handlers and listeners are registered on
 * the factory, not on individual connections.
 */
package com.evvelio.xjsp;

import com.evvelio.xjsp.features.DefaultXJSPHandler;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.SessionListener;
import com.evvelio.xjsp.session.ConnectionContext;
import com.evvelio.xjsp.session.ServerNegotiationState;
import com.evvelio.xjsp.textstream.ConnectionHandler;
import com.evvelio.xjsp.textstream.ConnectionHandlerFactory;
import com.evvelio.xjsp.textstream.TextServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XJSPServer extends TextServer {

    private static final Logger logger = LoggerFactory.getLogger(XJSPServer.class);

    public XJSPServer(String host) throws IOException {
        this(host, XJSPConstants.PORT);
    }

    public XJSPServer(String host, int port) throws IOException {
        // The factory passed here is the one that later casts to ServerConnectionFactory read
        // back. Those casts hold only because this constructor chooses the factory.
        super(host, port, new ServerConnectionFactory());
        ((ServerConnectionFactory) this.getConnectionFactory()).addHandler(XJSPConstants.XJSP_PREFIX, new DefaultXJSPHandler());

        logger.info("XJSP server configured to listen on ({}:{})", host, port);
    }

    /**
     * Keys the handler by its own getFeatureName, not by a prefix passed in. A second handler with
     * the same name replaces the first in the HashMap.
     */
    public void addHandler(FeatureHandler handler) {
        ((ServerConnectionFactory) this.getConnectionFactory()).addHandler(handler.getFeatureName(), handler);
    }

    public void addSessionListener(SessionListener listener) {
        ((ServerConnectionFactory) this.getConnectionFactory()).addSessionListener(listener);
    }

    public void removeSessionListener(SessionListener listener) {
        ((ServerConnectionFactory) this.getConnectionFactory()).removeSessionListener(listener);
    }

    /**
     * This class creates Server Connection Handlers which start in the XJSP
     * negotiation state.
     */
    private static class ServerConnectionFactory implements ConnectionHandlerFactory {

        /**
         * Maps a feature prefix or name to its handler. Every connection created later receives
         * this same map.
         */
        private final HashMap<String, FeatureHandler> handlers;
        /**
         * Allows duplicates: adding a listener twice stores it twice, and each remove call takes
         * out only the first equal entry.
         */
        private final List<SessionListener> sessionListeners;

        public ServerConnectionFactory() {
            handlers = new HashMap<String, FeatureHandler>();
            sessionListeners = new LinkedList<SessionListener>();
        }

        @Override
        public ConnectionHandler createConnectionHandler() {
            // Hands the factory's own handler map and listener list to each new connection, rather
            // than passing each connection a separate set.
            return new ConnectionContext(new ServerNegotiationState(handlers), sessionListeners);
        }

        private void addHandler(String prefix, FeatureHandler handler) {
            handlers.put(prefix, handler);
        }

        public void addSessionListener(SessionListener listener) {
            sessionListeners.add(listener);
        }

        public void removeSessionListener(SessionListener listener) {
            sessionListeners.remove(listener);
        }

    }

}
