package com.brightcove.omniture;

import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;
import com.brightcove.player.view.BaseVideoView;

/**
 * Video player delegate class for media heartbeat.  Classes that want to
 * track media events using the Adobe Media SDK should subclass
 * {@link com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate}.
 */
@Deprecated
public class CustomPlayerDelegate extends VideoPlayerPluginDelegate {

    private static final String TAG = CustomPlayerDelegate.class.getSimpleName();

    private BaseVideoView baseVideoView;
    private String playerName;

    /**
     * Create an instance of {@link CustomPlayerDelegate} and set a {@link com.brightcove.player.view.BaseVideoView}
     * reference. The reference is required in order to provide accurate defaults (i.e. reasonable values) to the Media
     * SDK.
     *
     * @param baseVideoView Reference to {@link BaseVideoView} instance which will be the source of playback information.
     */
    CustomPlayerDelegate(BaseVideoView baseVideoView) {
        this.baseVideoView = baseVideoView;
    }

    /**
     * Set the player name.
     *
     * @param playerName Player instance name.
     */
    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    // ----------------------------------------
    // VideoPlayerPluginDelegate implementation
    // ----------------------------------------

    @Override
    public VideoInfo getVideoInfo() {
        // A new VideoInfo is built on each call, so its values reflect the view at call time.
        VideoInfo videoInfo = new VideoInfo();
        // The id is the Android view id, not the loaded video's, so every video played in one view
        // reports the same id.
        videoInfo.id = String.valueOf(baseVideoView.getId());
        videoInfo.name = null;
        videoInfo.playerName = playerName;
        // Length and playhead both prefer the long getter and fall back to the int getter when the
        // long value is zero or negative. The view reports milliseconds; the tracker takes seconds.
        videoInfo.length = (baseVideoView.getDurationLong() > 0 ? (double) baseVideoView.getDurationLong() : (double) baseVideoView.getDuration()) / 1000;
        // Always reported as video on demand, whatever is playing.
        videoInfo.streamType = "vod";
        videoInfo.playhead = (baseVideoView.getCurrentPositionLong() > 0 ? (double) baseVideoView.getCurrentPositionLong() : (double) baseVideoView.getCurrentPosition()) / 1000;

        return videoInfo;
    }

    @Override
    public AdBreakInfo getAdBreakInfo() {
        AdBreakInfo adBreakInfo = new AdBreakInfo();
        adBreakInfo.playerName = playerName;
        adBreakInfo.name = null;
        adBreakInfo.position = 0L;

        return adBreakInfo;
    }

    @Override
    public AdInfo getAdInfo() {
        AdInfo adInfo = new AdInfo();
        adInfo.id = "";
        adInfo.name = null;
        adInfo.length = 0D;
        adInfo.position = 0L;

        return adInfo;
    }

    @Override
    public ChapterInfo getChapterInfo() {
        // Every chapter field is null, so no chapter data is reported.
        ChapterInfo chapterInfo = new ChapterInfo();
        chapterInfo.name = null;
        chapterInfo.length = null;
        chapterInfo.position = null;

        return chapterInfo;
    }

    @Override
    public QoSInfo getQoSInfo() {
        // Fixed zero values, not read from the view.
        QoSInfo qoSInfo = new QoSInfo();
        qoSInfo.bitrate = 0L;
        qoSInfo.fps = 0D;
        qoSInfo.droppedFrames = 0L;

        return qoSInfo;
    }
}
