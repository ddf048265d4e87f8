package com.evvelio.xjsp.features;

/**
 * A received message: its feature name, its type within the feature, its payload and its id.
 */
public class ImmutableMessage {

    private final String feature;

    private final String type;

    private final Object payload;

    private final String id;

    public ImmutableMessage(String feature, String type, Object payload, String id) {
        this.feature = feature;
        this.type = type;
        this.payload = payload;
        this.id = id;
    }

    public String getFeature() {
        return feature;
    }

    public String getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    public String getId() {
        return id;
    }

}
