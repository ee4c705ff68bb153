package com.brightcove.omniture;

import static com.brightcove.omniture.TrackedHits.awaitHits;
import static com.brightcove.omniture.TrackedHits.emit;

import com.adobe.mobile.Config;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The start of this part: does the host player's part and no more. It adds the component to the
 * player's emitter as an app does, then plays one video through the player's events; Adobe's debug
 * log prints each hit tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class OmnitureExample {

    @Test
    public void playOneVideo() throws InterruptedException {
        ShadowLog.stream = System.out;
        EventEmitter eventEmitter = new EventEmitter();
        new OmnitureComponent(eventEmitter, RuntimeEnvironment.getApplication(), "exampleSuite", "localhost", "Example Player");
        Config.setDebugLogging(true);

        Map<String, Object> videoProperties = new HashMap<>();
        videoProperties.put(Video.Fields.ID, "example-video");
        videoProperties.put(Video.Fields.DURATION, 120000);
        emit(eventEmitter, EventType.DID_SELECT_SOURCE, Event.SOURCE, new Source("http://localhost/example.mp4"));
        emit(eventEmitter, EventType.DID_SET_VIDEO, Event.VIDEO, new Video(videoProperties));
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(eventEmitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION, 30000);
        emit(eventEmitter, EventType.DID_SEEK_TO, Event.SEEK_POSITION, 60000);
        emit(eventEmitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 75000);
        emit(eventEmitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 75000);
        emit(eventEmitter, EventType.COMPLETED);
        awaitHits(1, "&name=example-video&", "pe=m_i");
    }
}
