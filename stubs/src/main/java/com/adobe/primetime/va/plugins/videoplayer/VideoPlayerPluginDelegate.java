// Stand-in for the video player plug-in of Adobe's heartbeat library, which is not served: what
// the player tells the plug-in about the video playing. Only the deprecated CustomPlayerDelegate
// extends it.
package com.adobe.primetime.va.plugins.videoplayer;

public abstract class VideoPlayerPluginDelegate {
    public abstract VideoInfo getVideoInfo();

    public abstract AdBreakInfo getAdBreakInfo();

    public abstract AdInfo getAdInfo();

    public abstract ChapterInfo getChapterInfo();

    public abstract QoSInfo getQoSInfo();
}
