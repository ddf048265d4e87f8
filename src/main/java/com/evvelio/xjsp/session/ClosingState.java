/*
 * Ends a session: on entry it closes the server's messages array and root object with "]}", then
 * waits for the client's reply.
 */
package com.evvelio.xjsp.session;

import com.evvelio.xjsp.XJSPConstants;
import com.evvelio.xjsp.errors.ConnectionException;
import com.evvelio.xjsp.json.JSONUtil;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClosingState implements ConnectionState {
    private static final Logger logger = LoggerFactory.getLogger(ClosingState.class);

    @Override
    public void start(ConnectionContext context) throws ConnectionException {
        context.getChannel().sendFragment("]}");
    }

    @Override
    public void newData(ConnectionContext context) {
        // See if there is anything
        try {
            String stanza = JSONUtil.extractStanza(context.getBuffer());
            // Nothing complete yet, so keep waiting; once any stanza or a syntax error arrives,
            // the connection is disposed whether or not it was the expected "]}".
            if (stanza == null) {
                return;
            }

            if (!"]}".equals(stanza)) {
                logger.error("Unexpected message when closing the connection: '{}'", stanza);
            }
        } catch (ParseException ex) {
            logger.error("Syntax error when closing the connection: '{}'", ex.getMessage(), ex);
        }


        // The client has answered, this connection can die
        context.dispose();
    }

    @Override
    public void timeout(ConnectionContext context) {
        logger.error("Expired timeout while closing");
        // If the client never answers within RESPONSE_TIMEOUT, the connection is disposed anyway.
        context.dispose();
    }

    @Override
    public long getTimeoutPeriod(ConnectionContext context) {
        return XJSPConstants.RESPONSE_TIMEOUT;
    }
}
