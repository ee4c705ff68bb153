package com.brightcove.omniture;

import com.adobe.mobile.Config;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start of this part: does the host player's part and no more. It plays one video through
 * Media, ended by the activity stopping, and one through MediaHeartbeat with metadata, then
 * starts and pauses lifecycle collection; Adobe's debug log prints each hit tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class OmnitureExample {

    @Test
    public void playThroughMediaThenThroughHeartbeat() throws InterruptedException {
        ShadowLog.stream = System.out;
        Config.setDebugLogging(true);

        EventEmitter eventEmitter = new EventEmitter();
        new OmnitureComponent(eventEmitter, RuntimeEnvironment.getApplication(), "Example Player", "example-player-id");
        play(eventEmitter, "media-video");
        eventEmitter.emit(EventType.ACTIVITY_STOPPED, new HashMap<>());
        awaitHit("&name=media-video&", "pe=m_i");

        BaseVideoView videoView = new BaseVideoView(RuntimeEnvironment.getApplication());
        EventEmitter viewEmitter = videoView.getEventEmitter();
        OmnitureComponent heartbeatComponent = new OmnitureComponent(viewEmitter, RuntimeEnvironment.getApplication(),
                "Heartbeat Player", "example-player-id", videoView, true);
        Map<String, String> metadata = new HashMap<>();
        metadata.put("show", "example-show");
        heartbeatComponent.setVideoMetadata(metadata);
        Map<String, Object> heartbeat = new HashMap<>();
        heartbeat.put(OmnitureComponent.HEARTBEAT_TRACKING_SERVER, "localhost");
        heartbeat.put(OmnitureComponent.HEARTBEAT_CHANNEL, "example-channel");
        heartbeat.put(OmnitureComponent.HEARTBEAT_OVP, "example-ovp");
        heartbeat.put(OmnitureComponent.HEARTBEAT_APP_VERSION, "1.0");
        heartbeat.put(OmnitureComponent.HEARTBEAT_SSL, false);
        heartbeat.put(OmnitureComponent.HEARTBEAT_DEBUG_LOGGING, true);
        viewEmitter.emit("setHeartbeatConfigData", heartbeat);
        play(viewEmitter, "heartbeat-video");
        viewEmitter.emit(EventType.COMPLETED, new HashMap<>());
        awaitHit("&name=heartbeat-video&", "pe=m_i");

        viewEmitter.emit("collectLifecycleData", new HashMap<>());
        viewEmitter.emit("pauseCollectLifecycleData", new HashMap<>());
        awaitHit("internalaction=Lifecycle");
    }

    private static void play(EventEmitter eventEmitter, String videoId) {
        Map<String, Object> videoProperties = new HashMap<>();
        videoProperties.put(Video.Fields.ID, videoId);
        videoProperties.put(Video.Fields.DURATION_LONG, 120000L);
        emit(eventEmitter, EventType.DID_SET_VIDEO, Event.VIDEO, new Video(videoProperties));
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION_LONG, 0L);
        Map<String, Object> progress = new HashMap<>(videoProperties);
        progress.put(Event.PLAYHEAD_POSITION_LONG, 30000L);
        eventEmitter.emit(EventType.PROGRESS, progress);
        emit(eventEmitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION_LONG, 45000L);
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION_LONG, 45000L);
    }

    private static void emit(EventEmitter eventEmitter, String type, String key, Object value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        eventEmitter.emit(type, properties);
    }

    // The library queues its hits on a thread of its own: wait for the one named.
    private static void awaitHit(String... parts) throws InterruptedException {
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("ADBMobile").stream()
                .noneMatch(l -> Arrays.stream(parts).allMatch(l.msg::contains)); i++) {
            Thread.sleep(100);
        }
    }
}
