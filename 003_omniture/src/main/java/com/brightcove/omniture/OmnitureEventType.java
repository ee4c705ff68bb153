/*
 * Event names that OmnitureComponent listens for to set heartbeat config and to start or pause
 * lifecycle collection.
 */
package com.brightcove.omniture;

public class OmnitureEventType {
    public static final String SET_HEARTBEAT_CONFIG_DATA = "setHeartbeatConfigData";
    public static final String COLLECT_LIFECYCLE_DATA = "collectLifecycleData";
    public static final String PAUSE_COLLECT_LIFECYCLE_DATA = "pauseCollectLifecycleData";
}
