/*
 * Builds client sessions. Its feature map starts with the default XJSP handler under the "xjsp"
 * prefix, and addFeatureHandler adds more mappings in chained calls. Each connect call opens a new
 * XJSPClient that receives this same map instance. The one-argument connect uses the default port.
 */
package com.evvelio.xjsp;

import com.evvelio.xjsp.features.DefaultFeatureMap;
import com.evvelio.xjsp.features.DefaultXJSPHandler;
import com.evvelio.xjsp.features.FeatureHandler;
import com.evvelio.xjsp.features.Session;

import java.io.IOException;

public class XJSPConnectionBuilder {

    private final DefaultFeatureMap featureMap;

    public XJSPConnectionBuilder() {
        featureMap = new DefaultFeatureMap();
        featureMap.mapFeature(XJSPConstants.XJSP_PREFIX, new DefaultXJSPHandler());
    }

    public XJSPConnectionBuilder addFeatureHandler(String prefix, FeatureHandler handler) {
        featureMap.mapFeature(prefix, handler);
        return this;
    }

    public Session connect(String hostname, int port) throws IOException {
        return new XJSPClient(featureMap, hostname, port);
    }

    public Session connect(String hostname) throws IOException {
        return connect(hostname, XJSPConstants.PORT);
    }
}
