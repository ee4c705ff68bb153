// Stand-in for the host player SDK's Event: the properties of one emitted event.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {

    public static final String SOURCE = "source";
    public static final String VIDEO = "video";
    public static final String PLAYHEAD_POSITION = "playheadPosition";
    public static final String PLAYHEAD_POSITION_LONG = "playheadPositionLong";
    public static final String SEEK_POSITION = "seekPosition";
    public static final String SEEK_POSITION_LONG = "seekPositionLong";

    public final Map<String, Object> properties;

    public Event(Map<String, Object> properties) {
        this.properties = properties == null ? new HashMap<>() : properties;
    }

    public int getIntegerProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLongProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
