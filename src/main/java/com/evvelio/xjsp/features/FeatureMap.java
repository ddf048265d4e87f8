package com.evvelio.xjsp.features;

import java.util.Collection;

/**
 * The prefixes of a connection and the feature handler each one stands for.
 */
public interface FeatureMap {

    public Collection<String> getAllPrefixes();

    /**
     * Null when the prefix is not mapped.
     */
    public FeatureHandler resolveFeature(String prefix);

    /**
     * The prefix mapped to the handler of the given feature name, or null.
     */
    public String resolvePrefix(String feature);

}
