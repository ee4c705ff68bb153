/*
 * Plays the part of an app using OmnitureComponent, in one Robolectric test checked only by
 * waiting for hits. One component on a bare EventEmitter tracks a video through Media. A second
 * component sits on a BaseVideoView's emitter and is given that view. It is configured by a
 * SET_HEARTBEAT_CONFIG_DATA event and tracks a video through VideoHeartbeat. Lifecycle collection
 * is then started and paused; the play helper runs each session through COMPLETED.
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
 * Media and one through VideoHeartbeat, then starts and pauses lifecycle collection; Adobe's debug
 * log prints each hit tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class OmnitureExample {

    @Test
    public void playThroughMediaThenThroughHeartbeat() throws InterruptedException {
        // Sends Robolectric's Android log to standard output so Adobe's debug lines are visible.
        ShadowLog.stream = System.out;
        Config.setDebugLogging(true);

        EventEmitter eventEmitter = new EventEmitter();
        new OmnitureComponent(eventEmitter, RuntimeEnvironment.getApplication(), "Example Player", "example-player-id");
        play(eventEmitter, "media-video");
        // On the Media path the pe=m_i hit is named by the video's id.
        awaitHits(1, "&name=media-video&", "pe=m_i");

        BaseVideoView videoView = new BaseVideoView(RuntimeEnvironment.getApplication());
        // On the heartbeat path the view's id names the media, so the hit awaited below is name=3,
        // not heartbeat-video.
        videoView.setId(3);
        EventEmitter viewEmitter = videoView.getEventEmitter();
        new OmnitureComponent(viewEmitter, RuntimeEnvironment.getApplication(), "Heartbeat Player", "example-player-id", videoView, true);
        // The heartbeat config is sent before play, so the session opens with its settings in
        // place.
        emit(viewEmitter, OmnitureEventType.SET_HEARTBEAT_CONFIG_DATA,
                OmnitureComponent.HEARTBEAT_TRACKING_SERVER, "localhost",
                OmnitureComponent.HEARTBEAT_JOB_ID, "example-job",
                OmnitureComponent.HEARTBEAT_PUBLISHER, "example-publisher",
                OmnitureComponent.HEARTBEAT_CHANNEL, "example-channel",
                OmnitureComponent.HEARTBEAT_OVP, "example-ovp",
                OmnitureComponent.HEARTBEAT_SDK, "example-sdk",
                OmnitureComponent.HEARTBEAT_DEBUG_LOGGING, true);
        play(viewEmitter, "heartbeat-video");
        awaitHits(1, "&name=3&", "pe=m_i");

        emit(viewEmitter, OmnitureEventType.COLLECT_LIFECYCLE_DATA);
        // The pause follows the collect command at once, and the lifecycle hit is awaited after
        // both.
        emit(viewEmitter, OmnitureEventType.PAUSE_COLLECT_LIFECYCLE_DATA);
        awaitHits(1, "internalaction=Lifecycle");
    }

    /**
     * Plays a 120 s video: from 0, progress at 30 s that also carries the duration, a pause and a
     * play again at 45 s, then completion.
     */
    private static void play(EventEmitter eventEmitter, String videoId) {
        Map<String, Object> videoProperties = new HashMap<>();
        videoProperties.put(Video.Fields.ID, videoId);
        videoProperties.put(Video.Fields.DURATION, 120000);
        emit(eventEmitter, EventType.DID_SET_VIDEO, Event.VIDEO, new Video(videoProperties));
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(eventEmitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION, 30000, Video.Fields.DURATION, 120000);
        emit(eventEmitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 45000);
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 45000);
        emit(eventEmitter, EventType.COMPLETED);
    }
}
