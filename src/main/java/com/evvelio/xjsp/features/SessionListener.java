package com.evvelio.xjsp.features;

/**
 * Told of each session a server opens and closes.
 */
public interface SessionListener {

    public void sessionCreated(Session session);

    public void sessionClosed(Session session);

}
