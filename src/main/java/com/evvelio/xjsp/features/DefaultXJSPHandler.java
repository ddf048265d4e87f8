/*
 * Handles the core XJSP feature by logging each error message the peer sends, taking its code,
 * message and id from the payload map, and warning on any other message type.
 */
package com.evvelio.xjsp.features;

import com.evvelio.xjsp.XJSPConstants;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler of the core XJSP feature: logs the error messages the peer sends.
 */
public class DefaultXJSPHandler implements FeatureHandler {

    private static final Logger logger = LoggerFactory.getLogger(DefaultXJSPHandler.class);

    @Override
    public String getFeatureName() {
        return XJSPConstants.XJSP_FEATURE;
    }

    @Override
    public void handleMessage(ImmutableMessage message, Session session) {
        if ("error".equals(message.getType())) {
            Map<?, ?> error = (Map<?, ?>) message.getPayload();
            // A key missing from the payload, such as the id of an error tied to no message, is
            // logged as null.
            logger.error("Peer reported error {}: {} (message id {})", error.get("code"), error.get("message"), error.get("id"));
        } else {
            logger.warn("Unknown XJSP message type: {}", message.getType());
        }
    }

}
