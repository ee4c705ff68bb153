// Stand-in for the host player SDK's Video: a video's properties, read by key.
package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

public class Video {

    public static class Fields {
        public static final String ID = "id";
        public static final String DURATION = "duration";
        public static final String DURATION_LONG = "durationLong";
    }

    private final Map<String, Object> properties;
    private final Map<String, Object> sourceCollections = new HashMap<>();

    public Video(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<String, Object> getSourceCollections() {
        return sourceCollections;
    }

    public Integer getIntegerProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public int getDuration() {
        Integer duration = getIntegerProperty(Fields.DURATION);
        return duration == null ? 0 : duration;
    }

    public long getDurationLong() {
        Long duration = getLongProperty(properties, Fields.DURATION_LONG);
        return duration == null ? getDuration() : duration;
    }

    public static Long getLongProperty(Map<String, Object> properties, String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
