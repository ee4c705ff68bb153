/*
 * Drives an OmnitureComponent through a player's EventEmitter under Robolectric and checks the
 * analytics hits it is expected to send. Each test builds a component and emits player events
 * through TrackedHits.emit in the order a player would. It then waits with awaitHits for hits that
 * hold given query fragments. The emitter belongs to a BaseVideoView, so a heartbeat component can
 * be handed the same view whose events it hears. JUnit makes a new instance for each test, so
 * every test gets a fresh view and emitter.
 */
package com.brightcove.omniture;

import static com.brightcove.omniture.TrackedHits.awaitHits;
import static com.brightcove.omniture.TrackedHits.awaitLifecyclePaused;
import static com.brightcove.omniture.TrackedHits.emit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adobe.mobile.Config;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Each test names its own media: com.adobe.mobile keeps its sessions across the tests of one JVM.
@RunWith(RobolectricTestRunner.class)
public class OmnitureComponentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BaseVideoView view = new BaseVideoView(context);
    private final EventEmitter emitter = view.getEventEmitter();

    @Before
    public void logHits() {
        // Turns on Adobe's debug log before every test, which prints each tracked hit.
        Config.setDebugLogging(true);
    }

    @Test
    public void registersWithThePlayer() {
        List<Event> registered = new ArrayList<>();
        // Records every REGISTER_PLUGIN event; the first one is read right after the constructor
        // returns, so registration is expected to be emitted during construction.
        emitter.on(EventType.REGISTER_PLUGIN, registered::add);

        // A null player name is accepted and falls back to DEFAULT_PLAYER_NAME.
        OmnitureComponent component = new OmnitureComponent(emitter, context, null, "id");

        assertEquals("omniture", registered.get(0).properties.get("pluginName"));
        assertEquals(OmnitureComponent.DEFAULT_PLAYER_NAME, component.getPlayerName());
        // A missing context, unlike a missing name, is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new OmnitureComponent(emitter, null, "Player", "id"));
    }

    @Test
    public void tracksASessionThroughMediaAtTheLongPositions() throws InterruptedException {
        new OmnitureComponent(emitter, context, "Player", "player-id");

        // The duration is given in milliseconds under DURATION_LONG; 120000 ms is expected back as
        // length=120.
        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("media", 120000L));
        // Each event also carries 99000 under the int key beside the long key; the expected totals
        // add up only if the long key is read, e.g. play from 0, progress to 30999, seek to 60000.
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION_LONG, 0L, Event.PLAYHEAD_POSITION, 99000);
        emit(emitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION_LONG, 30999L, Event.PLAYHEAD_POSITION, 99000);
        emit(emitter, EventType.DID_SEEK_TO, Event.SEEK_POSITION_LONG, 60000L, Event.SEEK_POSITION, 99000);
        emit(emitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION_LONG, 75000L, Event.PLAYHEAD_POSITION, 99000);
        // This play carries only the int key, so the int position is used when the long one is
        // absent.
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 75000);
        // COMPLETED carries no position, yet the last stretch is expected to count up to the 120 s
        // length.
        emit(emitter, EventType.COMPLETED);

        // The opening hit carries the name, the length in whole seconds and the player name; in
        // the later hit 30 + 15 + 45 = 90 s, because the 999 ms past 30 s does not lift the total
        // to 91.
        awaitHits(1, "pe=m_s", "&name=media&", "length=120&", "playerName=Player");
        // 0 to 30, the seek, 60 to 75, the pause, then 75 to the full 120 s.
        awaitHits(1, "pe=m_i", "&name=media&", "timePlayed=90&", "complete=true");
    }

    @Test
    public void opensAVideoWithoutPropertiesFromItsEventAndSource() throws InterruptedException {
        new OmnitureComponent(emitter, context, "Player", "player-id");

        // The video has no properties, so its name is expected to come from this source's URL,
        // URL-encoded in the hit, and its length from the 8000 ms DURATION riding on the
        // DID_SET_VIDEO event, giving length=8.
        emit(emitter, EventType.DID_SELECT_SOURCE, Event.SOURCE, new Source("http://localhost/bare.mp4"));
        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, new Video(new HashMap<>()), Video.Fields.DURATION, 8000);
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);

        awaitHits(1, "pe=m_s", "&name=http%3A%2F%2Flocalhost%2Fbare.mp4&", "length=8&");
    }

    @Test
    public void activityStoppedClosesTheSessionAndPlayReopensIt() throws InterruptedException {
        new OmnitureComponent(emitter, context, "Player", "player-id");

        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("stopped", 60000L));
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(emitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 5000);
        // Stopping the activity while paused at 5 s is expected to send the pe=m_i hit with
        // timePlayed=5, and the next DID_PLAY a second pe=m_s hit under the same name, which is
        // why two are awaited.
        emit(emitter, EventType.ACTIVITY_STOPPED);
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 5000);

        awaitHits(1, "pe=m_i", "&name=stopped&", "timePlayed=5&");
        awaitHits(2, "pe=m_s", "&name=stopped&");
    }

    @Test
    public void tracksThroughMediaHeartbeat() throws InterruptedException {
        // The last two arguments hand over the view and turn on the heartbeat path.
        OmnitureComponent component = new OmnitureComponent(emitter, context, "Heartbeat Player", "player-id", view, true);
        // The metadata is set before the heartbeat config arrives; its show key is expected back
        // as show=heartbeat-show on a later hit.
        component.setVideoMetadata(Map.of("show", "heartbeat-show"));
        // Heartbeat settings travel as properties of a "setHeartbeatConfigData" event, keyed by
        // the component's constants.
        emit(emitter, "setHeartbeatConfigData",
                OmnitureComponent.HEARTBEAT_TRACKING_SERVER, "localhost", OmnitureComponent.HEARTBEAT_OVP, "ovp",
                OmnitureComponent.HEARTBEAT_APP_VERSION, "1.0", OmnitureComponent.HEARTBEAT_CHANNEL, "channel",
                OmnitureComponent.HEARTBEAT_SSL, false, OmnitureComponent.HEARTBEAT_DEBUG_LOGGING, true);

        // 36000000 ms is expected back as length=36000.
        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("heartbeat", 36000000L));
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(emitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION, 2000);
        emit(emitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 2000);
        emit(emitter, EventType.DID_SEEK_TO, Event.SEEK_POSITION_LONG, 4000L);
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION_LONG, 4000L);
        emit(emitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION_LONG, 5000L);
        emit(emitter, EventType.COMPLETED);

        // The player name is URL-encoded in the hit, so its space becomes %20.
        awaitHits(1, "pe=m_s", "&name=heartbeat&", "length=36000&", "playerName=Heartbeat%20Player", "channel=channel");
        // The delegate reads the view's playhead in seconds: 0 to 2, the pause and a seek, then 4
        // to 5. The metadata rides on a hit at each play, which also sends the time played so far.
        awaitHits(1, "&name=heartbeat&", "show=heartbeat-show", "timePlayed=2&");
        // The closing hit counts only the 1 s from 4 to 5, not the 2 s before the pause.
        awaitHits(1, "pe=m_i", "&name=heartbeat&", "timePlayed=1&");
    }

    @Test
    public void heartbeatConfigIsIgnoredWithoutHeartbeat() {
        new OmnitureComponent(emitter, context, "Player", "id");

        // The event carries no properties; the test passes as long as emitting it to a component
        // built without heartbeat throws nothing.
        emit(emitter, "setHeartbeatConfigData");
    }

    @Test
    public void collectsAndPausesLifecycleData() throws InterruptedException {
        new OmnitureComponent(emitter, context, "Player", "id");

        // Collection is started and its hit awaited before the pause is sent, so the pause is
        // checked against a running collection.
        emit(emitter, "collectLifecycleData");
        awaitHits(1, "internalaction=Lifecycle");
        emit(emitter, "pauseCollectLifecycleData");

        // awaitLifecyclePaused reports through its boolean whether collection stopped for this
        // context.
        assertTrue(awaitLifecyclePaused(context));
    }

    /**
     * Builds a Video holding only an id and a millisecond duration under DURATION_LONG, so each
     * test can name its own media.
     */
    private static Video video(String id, long durationInMs) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(Video.Fields.ID, id);
        properties.put(Video.Fields.DURATION_LONG, durationInMs);
        return new Video(properties);
    }
}
