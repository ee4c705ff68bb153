/*
 * Reports playback position and fixed quality-of-service data to the media heartbeat tracker,
 * reading the position from a Brightcove video view. The quality object is built once per
 * instance, while the playhead is read from the view on every call.
 */
package com.brightcove.omniture;

import androidx.annotation.NonNull;

import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaObject;
import com.brightcove.player.view.BaseVideoView;

public class CustomMediaHeartbeatDelegate implements MediaHeartbeat.MediaHeartbeatDelegate {

    private static final String TAG = "MediaHeartbeatDelegate";

    private static final Long bitrate = 0L;
    private static final Double startupTime = 0.0;
    private static final Double fps = 0.0;
    private static final Long droppedFrames = 0L;

    /**
     * Built once from all-zero bitrate, startup time, fps and dropped-frame values, so
     * getQoSObject hands back this same object each time and carries no live quality data.
     */
    private final MediaObject defaultMediaObject =
            MediaHeartbeat.createQoSObject(bitrate,
                    startupTime,
                    fps,
                    droppedFrames);


    private BaseVideoView baseVideoView;
    private String playerName;

    /**
     * The view must be non-null, because getCurrentPlaybackTime dereferences it on every call.
     */
    CustomMediaHeartbeatDelegate(@NonNull BaseVideoView baseVideoView) {
        this.baseVideoView = baseVideoView;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    @Override
    public MediaObject getQoSObject() {
        return defaultMediaObject;
    }

    @Override
    public Double getCurrentPlaybackTime() {
        // The long position wins only when positive; zero or negative falls back to the int
        // position. The view reports milliseconds; the heartbeat takes seconds.
        if (baseVideoView.getCurrentPositionLong() > 0) {
            // The cast happens before division, so fractions survive: 12500 ms becomes 12.5
            // seconds.
            return (double) baseVideoView.getCurrentPositionLong() / 1000;
        }
        return (double) baseVideoView.getCurrentPosition() / 1000;
    }


}
