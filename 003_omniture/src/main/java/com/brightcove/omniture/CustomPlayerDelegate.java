/*
 * Supplies the heartbeat tracker with playback details read from a Brightcove video view.
 * OmnitureComponent's heartbeat constructor builds it with that view, sets the player name and
 * hands it to VideoHeartbeat. Each getter builds a new info object on every call. Only the video
 * info reads live values from the view; ad break, ad, chapter and quality data are fixed
 * placeholders.
 */
package com.brightcove.omniture;

import android.util.Log;

import com.adobe.primetime.va.AdBreakInfo;
import com.adobe.primetime.va.AdInfo;
import com.adobe.primetime.va.ChapterInfo;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.PlayerDelegate;
import com.adobe.primetime.va.QoSInfo;
import com.adobe.primetime.va.VideoInfo;
import com.brightcove.player.view.BaseVideoView;

public class CustomPlayerDelegate extends PlayerDelegate {

    private static final String TAG = CustomPlayerDelegate.class.getSimpleName();

    private BaseVideoView baseVideoView;
    private String playerName;

    CustomPlayerDelegate(BaseVideoView baseVideoView) {
        super();
        this.baseVideoView = baseVideoView;
    }

    /**
     * OmnitureComponent calls this before creating VideoHeartbeat; until it is called, playerName
     * is null in the video and ad break info.
     */
    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    @Override
    public VideoInfo getVideoInfo() {
        VideoInfo videoInfo = new VideoInfo();
        // This is the Android view id turned into a string, not an identifier of the video being
        // played.
        videoInfo.id = String.valueOf(baseVideoView.getId());
        videoInfo.name = null;
        videoInfo.playerName = playerName;
        // The view reports length and playhead in milliseconds; the tracker takes seconds.
        videoInfo.length = (double) baseVideoView.getDuration() / 1000;
        // Every video is reported as on-demand, whatever the view is playing.
        videoInfo.streamType = "vod";
        videoInfo.playhead = (double) baseVideoView.getCurrentPosition() / 1000;
        return videoInfo;
    }

    @Override
    public AdBreakInfo getAdBreakInfo() {
        AdBreakInfo adBreakInfo = new AdBreakInfo();
        adBreakInfo.playerName = playerName;
        adBreakInfo.name = null;
        // Ads are not tracked, so every ad break, ad, chapter and quality value is a fixed zero,
        // empty or null.
        adBreakInfo.position = 0L;
        return adBreakInfo;
    }

    @Override
    public AdInfo getAdInfo() {
        AdInfo adInfo = new AdInfo();
        adInfo.id = "";
        adInfo.name = null;
        adInfo.length = 0.0;
        adInfo.playhead = 0.0;
        adInfo.position = 0L;
        adInfo.cpm = null;
        return adInfo;
    }

    @Override
    public ChapterInfo getChapterInfo() {
        ChapterInfo chapterInfo = new ChapterInfo();
        chapterInfo.name = null;
        chapterInfo.length = null;
        chapterInfo.position = null;
        return chapterInfo;
    }

    @Override
    public QoSInfo getQoSInfo() {
        QoSInfo qoSInfo =  new QoSInfo();
        qoSInfo.bitrate = 0L;
        qoSInfo.fps = 0.0;
        qoSInfo.droppedFrames = 0L;
        return qoSInfo;
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        // The error is only logged; the tracking state is not changed.
        Log.e(TAG, "VideoAnalytics error. Message: " + errorInfo.getMessage() + ". Details: " + errorInfo.getDetails() + ".");
    }
}
