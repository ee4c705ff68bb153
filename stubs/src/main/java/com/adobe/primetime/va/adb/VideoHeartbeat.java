// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va.adb.VideoHeartbeat), which
// is not served: each track call reads the delegate's VideoInfo at that moment and hands the
// matching call on to the served com.adobe.mobile.Media.
package com.adobe.primetime.va.adb;

import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.primetime.va.ConfigData;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.PlayerDelegate;
import com.adobe.primetime.va.VideoInfo;

public class VideoHeartbeat {

    private final PlayerDelegate playerDelegate;
    private ConfigData configData;

    public VideoHeartbeat(PlayerDelegate playerDelegate) {
        this.playerDelegate = playerDelegate;
    }

    public void configure(ConfigData configData) {
        this.configData = configData;
        if (configData.debugLogging) {
            Config.setDebugLogging(true);
        }
    }

    public void trackVideoLoad() {
        VideoInfo info = videoInfo("trackVideoLoad");
        if (info != null) {
            MediaSettings settings = Media.settingsWith(name(info), info.length, info.playerName, null);
            settings.channel = configData.channel;
            Media.open(settings, null);
        }
    }

    public void trackPlay() {
        VideoInfo info = videoInfo("trackPlay");
        if (info != null) {
            Media.play(name(info), info.playhead);
        }
    }

    public void trackPause() {
        VideoInfo info = videoInfo("trackPause");
        if (info != null) {
            Media.stop(name(info), info.playhead);
        }
    }

    public void trackComplete() {
        VideoInfo info = videoInfo("trackComplete");
        if (info != null) {
            Media.complete(name(info), info.playhead);
            Media.close(name(info));
        }
    }

    // The delegate's current VideoInfo, or null after reporting the error when not configured.
    private VideoInfo videoInfo(String call) {
        if (configData == null) {
            playerDelegate.onError(new ErrorInfo("VideoHeartbeat is not configured", call + " was called before configure"));
            return null;
        }
        return playerDelegate.getVideoInfo();
    }

    private static String name(VideoInfo info) {
        return info.name != null ? info.name : info.id;
    }
}
