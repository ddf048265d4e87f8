package com.evvelio.xjsp.features;

/**
 * Receives the messages of one feature.
 */
public interface FeatureHandler {

    public String getFeatureName();

    /**
     * Any exception thrown is reported to the peer as an application error.
     */
    public void handleMessage(ImmutableMessage message, Session session) throws Exception;

}
