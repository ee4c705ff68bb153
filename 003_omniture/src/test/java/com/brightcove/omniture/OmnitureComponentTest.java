/*
 * Exercises an OmnitureComponent on a BaseVideoView's emitter under Robolectric. The tests cover
 * plugin registration, a Media session, a VideoHeartbeat session, logging by an unconfigured
 * heartbeat and lifecycle collection. Player events go out through TrackedHits.emit, and awaitHits
 * waits for hits that hold given query fragments. Heartbeat settings and lifecycle commands travel
 * as events named by OmnitureEventType. A heartbeat component is given the view that owns the
 * emitter, and its expected hits name the media by the view's id rather than the video's.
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
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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
        // Adobe's debug log is on before every test, printing each tracked hit.
        Config.setDebugLogging(true);
    }

    @Test
    public void registersWithThePlayer() {
        List<Event> registered = new ArrayList<>();
        emitter.on(EventType.REGISTER_PLUGIN, registered::add);

        // Registration is read from the first REGISTER_PLUGIN event right after construction; a
        // null player name falls back to DEFAULT_PLAYER_NAME, while a null context throws
        // IllegalArgumentException.
        OmnitureComponent component = new OmnitureComponent(emitter, context, null, "id");

        assertEquals("omniture", registered.get(0).properties.get("pluginName"));
        assertEquals(OmnitureComponent.DEFAULT_PLAYER_NAME, component.getPlayerName());
        assertThrows(IllegalArgumentException.class, () -> new OmnitureComponent(emitter, null, "Player", "id"));
    }

    @Test
    public void tracksASessionThroughMedia() throws InterruptedException {
        new OmnitureComponent(emitter, context, "Player", "player-id");

        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("media", 120000));
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(emitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION, 30999);
        emit(emitter, EventType.DID_SEEK_TO, Event.SEEK_POSITION, 60000);
        emit(emitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 75000);
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 75000);
        // COMPLETED at 90000 ms still yields 30 + 15 + 45 = 90 s below, so completion counts to
        // the 120 s length, not to the position it carries.
        emit(emitter, EventType.COMPLETED, Event.PLAYHEAD_POSITION, 90000);

        awaitHits(1, "pe=m_s", "&name=media&", "length=120&", "playerName=Player");
        // 0 to 30, the seek, 60 to 75, the pause, then 75 to the full 120 s.
        awaitHits(1, "pe=m_i", "&name=media&", "timePlayed=90&", "complete=true");
    }

    @Test
    public void tracksThroughVideoHeartbeat() throws InterruptedException {
        // The view's id becomes the media name, name=31, in both heartbeat hits.
        view.setId(31);
        new OmnitureComponent(emitter, context, "Heartbeat Player", "player-id", view, true);
        // One event carries the whole heartbeat config: tracking server, job id and publisher,
        // plus the ovp, sdk, channel and debug-logging settings.
        emit(emitter, OmnitureEventType.SET_HEARTBEAT_CONFIG_DATA,
                OmnitureComponent.HEARTBEAT_TRACKING_SERVER, "localhost", OmnitureComponent.HEARTBEAT_JOB_ID, "job",
                OmnitureComponent.HEARTBEAT_PUBLISHER, "publisher", OmnitureComponent.HEARTBEAT_OVP, "ovp",
                OmnitureComponent.HEARTBEAT_SDK, "sdk", OmnitureComponent.HEARTBEAT_CHANNEL, "channel",
                OmnitureComponent.HEARTBEAT_DEBUG_LOGGING, true);

        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("heartbeat", 60000));
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(emitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION, 20000);
        emit(emitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 20000);
        emit(emitter, EventType.DID_SEEK_TO, Event.SEEK_POSITION, 40000);
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 40000);
        emit(emitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION, 50000);
        // 20 + 10 = 30 s played; completing at 60000 ms adds nothing to the expected total, which
        // would otherwise be 40.
        emit(emitter, EventType.COMPLETED, Event.PLAYHEAD_POSITION, 60000);

        // The delegate names the media by the view's id and reads the view's playhead in seconds:
        // 0 to 20, the pause and a seek, then 40 to 50.
        awaitHits(1, "pe=m_s", "&name=31&", "playerName=Heartbeat%20Player", "channel=channel");
        awaitHits(1, "pe=m_i", "&name=31&", "timePlayed=30&", "complete=true");
    }

    @Test
    public void heartbeatErrorsReachTheDelegateAndItsConfigNeedsHeartbeat() {
        EventEmitter withoutHeartbeat = new EventEmitter();
        // This component sits on its own emitter, so it never hears the DID_SET_VIDEO below; it
        // only shows that a config event without properties is accepted when heartbeat is off.
        new OmnitureComponent(withoutHeartbeat, context, "Player", "id");
        emit(withoutHeartbeat, OmnitureEventType.SET_HEARTBEAT_CONFIG_DATA);
        // This heartbeat component never gets its config; setting a video is then expected to log
        // under the CustomPlayerDelegate tag, with the first entry naming trackVideoLoad.
        new OmnitureComponent(emitter, context, "Player", "id", view, true);

        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("unconfigured", 60000));

        assertTrue(ShadowLog.getLogsForTag("CustomPlayerDelegate").get(0).msg.contains("trackVideoLoad"));
    }

    @Test
    public void collectsAndPausesLifecycleData() throws InterruptedException {
        new OmnitureComponent(emitter, context, "Player", "id");

        // The collect hit is awaited before the pause command is sent.
        emit(emitter, OmnitureEventType.COLLECT_LIFECYCLE_DATA);
        awaitHits(1, "internalaction=Lifecycle");
        emit(emitter, OmnitureEventType.PAUSE_COLLECT_LIFECYCLE_DATA);

        // awaitLifecyclePaused's boolean reports whether collection stopped for this context.
        assertTrue(awaitLifecyclePaused(context));
    }

    /**
     * Takes an Integer duration in milliseconds, stored under DURATION beside the id that names
     * the media.
     */
    private static Video video(String id, Integer durationInMs) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(Video.Fields.ID, id);
        properties.put(Video.Fields.DURATION, durationInMs);
        return new Video(properties);
    }
}
