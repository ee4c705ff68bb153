// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va), which is not served:
// the main video's details.
package com.adobe.primetime.va;

public class VideoInfo {
    public String id;
    public String name;
    public String playerName;
    public Double length;
    public String streamType;
    public Double playhead;
}
