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

import java.util.HashMap;
import java.util.Map;

/**
 * The start of this part: does the host player's part and no more. It plays one video through
 * Media and one through VideoHeartbeat, then starts and pauses lifecycle collection; Adobe's debug
 * log prints each hit tracked.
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
        awaitHit("&name=media-video&", "pe=m_i");

        BaseVideoView videoView = new BaseVideoView(RuntimeEnvironment.getApplication());
        videoView.setId(3);
        EventEmitter viewEmitter = videoView.getEventEmitter();
        new OmnitureComponent(viewEmitter, RuntimeEnvironment.getApplication(), "Heartbeat Player", "example-player-id", videoView, true);
        Map<String, Object> heartbeat = new HashMap<>();
        heartbeat.put(OmnitureComponent.HEARTBEAT_TRACKING_SERVER, "localhost");
        heartbeat.put(OmnitureComponent.HEARTBEAT_JOB_ID, "example-job");
        heartbeat.put(OmnitureComponent.HEARTBEAT_PUBLISHER, "example-publisher");
        heartbeat.put(OmnitureComponent.HEARTBEAT_CHANNEL, "example-channel");
        heartbeat.put(OmnitureComponent.HEARTBEAT_OVP, "example-ovp");
        heartbeat.put(OmnitureComponent.HEARTBEAT_SDK, "example-sdk");
        heartbeat.put(OmnitureComponent.HEARTBEAT_DEBUG_LOGGING, true);
        viewEmitter.emit(OmnitureEventType.SET_HEARTBEAT_CONFIG_DATA, heartbeat);
        play(viewEmitter, "heartbeat-video");
        awaitHit("&name=3&", "pe=m_i");

        viewEmitter.emit(OmnitureEventType.COLLECT_LIFECYCLE_DATA, new HashMap<>());
        viewEmitter.emit(OmnitureEventType.PAUSE_COLLECT_LIFECYCLE_DATA, new HashMap<>());
        awaitHit("Lifecycle");
    }

    private static void play(EventEmitter eventEmitter, String videoId) {
        Map<String, Object> videoProperties = new HashMap<>();
        videoProperties.put(Video.Fields.ID, videoId);
        videoProperties.put(Video.Fields.DURATION, 120000);
        emit(eventEmitter, EventType.DID_SET_VIDEO, Event.VIDEO, new Video(videoProperties));
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        Map<String, Object> progress = new HashMap<>(videoProperties);
        progress.put(Event.PLAYHEAD_POSITION, 30000);
        eventEmitter.emit(EventType.PROGRESS, progress);
        emit(eventEmitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 45000);
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 45000);
        emit(eventEmitter, EventType.COMPLETED, Event.PLAYHEAD_POSITION, 120000);
    }

    private static void emit(EventEmitter eventEmitter, String type, String key, Object value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        eventEmitter.emit(type, properties);
    }

    // The library queues its hits on a thread of its own: wait for the one named.
    private static void awaitHit(String... parts) throws InterruptedException {
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("ADBMobile").stream()
                .noneMatch(l -> java.util.Arrays.stream(parts).allMatch(l.msg::contains)); i++) {
            Thread.sleep(100);
        }
    }
}
