/*
 * Maps connection prefixes to feature handlers in a LinkedHashMap, so prefixes come back in the
 * order they were first mapped, and resolvePrefix searches that same order for the handler
 * reporting the wanted feature name.
 */
package com.evvelio.xjsp.features;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * FeatureMap kept in mapping order.
 */
public class DefaultFeatureMap implements FeatureMap {

    private final Map<String, FeatureHandler> handlers = new LinkedHashMap<>();

    public void mapFeature(String prefix, FeatureHandler handler) {
        // Mapping a prefix again replaces its handler but keeps the prefix's first position in the
        // order.
        handlers.put(prefix, handler);
    }

    @Override
    public Collection<String> getAllPrefixes() {
        return handlers.keySet();
    }

    @Override
    public FeatureHandler resolveFeature(String prefix) {
        return handlers.get(prefix);
    }

    @Override
    public String resolvePrefix(String feature) {
        // When two prefixes map handlers of the same feature, the first one mapped wins.
        for (Map.Entry<String, FeatureHandler> entry : handlers.entrySet()) {
            if (entry.getValue().getFeatureName().equals(feature)) {
                return entry.getKey();
            }
        }
        return null;
    }

}
