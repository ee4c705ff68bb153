// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va), which is not served:
// what the player tells the heartbeat about the video playing, read at each track call.
package com.adobe.primetime.va;

public abstract class PlayerDelegate {
    public abstract VideoInfo getVideoInfo();

    public abstract AdBreakInfo getAdBreakInfo();

    public abstract AdInfo getAdInfo();

    public abstract ChapterInfo getChapterInfo();

    public abstract QoSInfo getQoSInfo();

    public abstract void onError(ErrorInfo errorInfo);
}
