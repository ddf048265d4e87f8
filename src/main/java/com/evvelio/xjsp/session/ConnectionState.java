package com.evvelio.xjsp.session;

import com.evvelio.xjsp.errors.ConnectionException;

/**
 * Classes that handle the different states of an XJSP server (protocol 
 * negotiation and XJSP session) must implement this interface.
 */
public interface ConnectionState {
    /**
     * The connection with the client has started; send any initial messages 
     * using the channel in the ConnectionContext if necessary. This method also
     * is called when the state of the session changes.
     * @param context The state of the session.
     */
    public void start(ConnectionContext context) throws ConnectionException;
    
    /**
     * The client has sent some data to the server; this is the ConnectionState's
     * chance to process it. Data can be retrieved from the StringBuilder in the
     * ConnectionContext.
     * @param context The state of the session.
     */
    public void newData(ConnectionContext context) throws ConnectionException;
    /**
     * The timeout has expired while waiting for data. The state can do any
     * cleanup / switching necessary here.
     * @param context The state of the session.
     */
    public void timeout(ConnectionContext context) throws ConnectionException;
    /**
     * Get the period, in milliseconds, that this object wishes the protocol 
     * handler to wait for the client to send data before it calls timeout.
     */
    public long getTimeoutPeriod(ConnectionContext context);
}
