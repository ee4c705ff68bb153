/*
 * Plays an app's part toward OmnitureComponent in one Robolectric test, checked only by waiting
 * for the expected hits. A component on a bare EventEmitter tracks one video through Media. A
 * second component, on a BaseVideoView's emitter, tracks another through MediaHeartbeat with
 * metadata. Lifecycle collection is then started and paused. The play helper leaves each session
 * open, so each caller supplies the event that ends it.
 */
package com.brightcove.omniture;

import static com.brightcove.omniture.TrackedHits.awaitHits;
import static com.brightcove.omniture.TrackedHits.emit;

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
 * Media, ended by the activity stopping, and one through MediaHeartbeat with metadata, then
 * starts and pauses lifecycle collection; Adobe's debug log prints each hit tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class OmnitureExample {

    @Test
    public void playThroughMediaThenThroughHeartbeat() throws InterruptedException {
        // Routes Robolectric's Android log to standard output so Adobe's debug lines appear in the
        // test output.
        ShadowLog.stream = System.out;
        Config.setDebugLogging(true);

        // A plain emitter with no view is enough for the Media path.
        EventEmitter eventEmitter = new EventEmitter();
        new OmnitureComponent(eventEmitter, RuntimeEnvironment.getApplication(), "Example Player", "example-player-id");
        play(eventEmitter, "media-video");
        // play leaves the session open, so stopping the activity is what sends the pe=m_i hit
        // awaited next.
        emit(eventEmitter, EventType.ACTIVITY_STOPPED);
        awaitHits(1, "&name=media-video&", "pe=m_i");

        BaseVideoView videoView = new BaseVideoView(RuntimeEnvironment.getApplication());
        EventEmitter viewEmitter = videoView.getEventEmitter();
        // The heartbeat path is given the view, so this component listens on the view's own
        // emitter rather than the bare one above.
        OmnitureComponent heartbeatComponent = new OmnitureComponent(viewEmitter, RuntimeEnvironment.getApplication(),
                "Heartbeat Player", "example-player-id", videoView, true);
        Map<String, String> metadata = new HashMap<>();
        metadata.put("show", "example-show");
        // The metadata is set before the config event and before playback, so it is in place when
        // the first play arrives.
        heartbeatComponent.setVideoMetadata(metadata);
        emit(viewEmitter, "setHeartbeatConfigData",
                OmnitureComponent.HEARTBEAT_TRACKING_SERVER, "localhost",
                OmnitureComponent.HEARTBEAT_CHANNEL, "example-channel",
                OmnitureComponent.HEARTBEAT_OVP, "example-ovp",
                OmnitureComponent.HEARTBEAT_APP_VERSION, "1.0",
                OmnitureComponent.HEARTBEAT_SSL, false,
                OmnitureComponent.HEARTBEAT_DEBUG_LOGGING, true);
        play(viewEmitter, "heartbeat-video");
        emit(viewEmitter, EventType.COMPLETED);
        awaitHits(1, "&name=heartbeat-video&", "pe=m_i");

        // The pause is emitted straight after the collect command, and the lifecycle hit is
        // awaited only after both.
        emit(viewEmitter, "collectLifecycleData");
        emit(viewEmitter, "pauseCollectLifecycleData");
        awaitHits(1, "internalaction=Lifecycle");
    }

    /**
     * Emits one playback of a 120 s video: play from 0, progress at 30 s that also carries the
     * duration, a pause at 45 s and a play again from 45 s, leaving the session open.
     */
    private static void play(EventEmitter eventEmitter, String videoId) {
        Map<String, Object> videoProperties = new HashMap<>();
        videoProperties.put(Video.Fields.ID, videoId);
        videoProperties.put(Video.Fields.DURATION_LONG, 120000L);
        emit(eventEmitter, EventType.DID_SET_VIDEO, Event.VIDEO, new Video(videoProperties));
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION_LONG, 0L);
        emit(eventEmitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION_LONG, 30000L, Video.Fields.DURATION_LONG, 120000L);
        emit(eventEmitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION_LONG, 45000L);
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION_LONG, 45000L);
    }
}
