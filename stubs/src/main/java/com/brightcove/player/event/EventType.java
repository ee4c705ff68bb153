// Stand-in for the host player SDK's EventType: the names of the player's events.
package com.brightcove.player.event;

public class EventType {
    public static final String REGISTER_PLUGIN = "registerPlugin";
    public static final String DID_SELECT_SOURCE = "didSelectSource";
    public static final String DID_SET_VIDEO = "didSetVideo";
    public static final String DID_PLAY = "didPlay";
    public static final String DID_PAUSE = "didPause";
    public static final String DID_SEEK_TO = "didSeekTo";
    public static final String PROGRESS = "progress";
    public static final String COMPLETED = "completed";
    public static final String ACTIVITY_STOPPED = "activityStopped";
}
