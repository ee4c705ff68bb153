// Stand-in for Adobe's media heartbeat library (com.adobe.primetime.va.simple), which is not
// served: each track call is handed on to the served com.adobe.mobile.Media, at the delegate's
// playback time of that moment.
package com.adobe.primetime.va.simple;

import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.HashMap;
import java.util.Map;

public class MediaHeartbeat {

    public interface MediaHeartbeatDelegate {
        MediaObject getQoSObject();

        Double getCurrentPlaybackTime();
    }

    public static final class StreamType {
        public static final String VOD = "vod";
    }

    /**
     * Only getCurrentPlaybackTime is ever called on the delegate; the real library also asks it
     * for the QoS object.
     */
    private final MediaHeartbeatDelegate delegate;
    /**
     * Only debugLogging, playerName and channel are read from the config here; trackingServer and
     * ssl go unused, unlike the real library, which sends its heartbeats to that server.
     */
    private final MediaHeartbeatConfig config;
    private String name;
    private Map<String, Object> metadata;

    public MediaHeartbeat(MediaHeartbeatDelegate delegate, MediaHeartbeatConfig config) {
        this.delegate = delegate;
        this.config = config;
        if (config.debugLogging) {
            Config.setDebugLogging(true);
        }
    }

    public static MediaObject createMediaObject(String name, String mediaId, Double length, String streamType) {
        MediaObject media = new MediaObject();
        media.values.put("name", name);
        media.values.put("mediaId", mediaId);
        media.values.put("length", length);
        media.values.put("streamType", streamType);
        return media;
    }

    public static MediaObject createQoSObject(Long bitrate, Double startupTime, Double fps, Long droppedFrames) {
        MediaObject qos = new MediaObject();
        qos.values.put("bitrate", bitrate);
        qos.values.put("startupTime", startupTime);
        qos.values.put("fps", fps);
        qos.values.put("droppedFrames", droppedFrames);
        return qos;
    }

    public void trackSessionStart(MediaObject mediaObject, Map<String, String> metadata) {
        name = (String) mediaObject.values.get("name");
        this.metadata = metadata == null ? null : new HashMap<>(metadata);
        MediaSettings settings = Media.settingsWith(name, (Double) mediaObject.values.get("length"),
                config.playerName, (String) mediaObject.values.get("mediaId"));
        settings.channel = config.channel;
        Media.open(settings, null);
    }

    // The session's metadata rides on a hit of the playing item.
    public void trackPlay() {
        Media.play(name, delegate.getCurrentPlaybackTime());
        if (metadata != null && !metadata.isEmpty()) {
            Media.track(name, metadata);
        }
    }

    public void trackPause() {
        Media.stop(name, delegate.getCurrentPlaybackTime());
    }

    public void trackComplete() {
        Media.complete(name, delegate.getCurrentPlaybackTime());
    }

    public void trackSessionEnd() {
        Media.close(name);
    }
}
