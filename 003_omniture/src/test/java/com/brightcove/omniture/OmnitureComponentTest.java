package com.brightcove.omniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

// Each test names its own media: com.adobe.mobile keeps its sessions across the tests of one JVM.
@RunWith(RobolectricTestRunner.class)
public class OmnitureComponentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BaseVideoView view = new BaseVideoView(context);
    private final EventEmitter emitter = view.getEventEmitter();

    @Before
    public void logHits() {
        Config.setDebugLogging(true);
    }

    @Test
    public void registersWithThePlayer() {
        List<Event> registered = new ArrayList<>();
        emitter.on(EventType.REGISTER_PLUGIN, registered::add);

        OmnitureComponent component = new OmnitureComponent(emitter, context, null, "id");

        assertEquals("omniture", registered.get(0).properties.get("pluginName"));
        assertEquals(OmnitureComponent.DEFAULT_PLAYER_NAME, component.getPlayerName());
        assertThrows(IllegalArgumentException.class, () -> new OmnitureComponent(emitter, null, "Player", "id"));
    }

    @Test
    public void tracksASessionThroughMedia() throws InterruptedException {
        new OmnitureComponent(emitter, context, "Player", "player-id");

        emit(EventType.DID_SET_VIDEO, Event.VIDEO, video("media", 120000));
        emit(EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(EventType.PROGRESS, Event.PLAYHEAD_POSITION, 30999);
        emit(EventType.DID_SEEK_TO, Event.SEEK_POSITION, 60000);
        emit(EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 75000);
        emit(EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 75000);
        emit(EventType.COMPLETED, Event.PLAYHEAD_POSITION, 90000);

        awaitHits(1, "pe=m_s", "&name=media&", "length=120&", "playerName=Player");
        // 0 to 30, the seek, 60 to 75, the pause, then 75 to the full 120 s.
        awaitHits(1, "pe=m_i", "&name=media&", "timePlayed=90&", "complete=true");
    }

    @Test
    public void tracksThroughVideoHeartbeat() throws InterruptedException {
        view.setId(31);
        new OmnitureComponent(emitter, context, "Heartbeat Player", "player-id", view, true);
        Map<String, Object> config = new HashMap<>();
        for (String key : Arrays.asList(OmnitureComponent.HEARTBEAT_TRACKING_SERVER, OmnitureComponent.HEARTBEAT_JOB_ID,
                OmnitureComponent.HEARTBEAT_PUBLISHER, OmnitureComponent.HEARTBEAT_OVP, OmnitureComponent.HEARTBEAT_SDK)) {
            config.put(key, "localhost");
        }
        config.put(OmnitureComponent.HEARTBEAT_CHANNEL, "channel");
        config.put(OmnitureComponent.HEARTBEAT_DEBUG_LOGGING, true);
        emitter.emit(OmnitureEventType.SET_HEARTBEAT_CONFIG_DATA, config);

        emit(EventType.DID_SET_VIDEO, Event.VIDEO, video("heartbeat", 60000));
        emit(EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(EventType.PROGRESS, Event.PLAYHEAD_POSITION, 20000);
        emit(EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 20000);
        emit(EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 20000);
        emit(EventType.PROGRESS, Event.PLAYHEAD_POSITION, 50000);
        emit(EventType.COMPLETED, Event.PLAYHEAD_POSITION, 60000);

        // The delegate names the media by the view's id and reads the view's playhead in ms.
        awaitHits(1, "pe=m_s", "&name=31&", "playerName=Heartbeat%20Player", "channel=channel");
        awaitHits(1, "pe=m_i", "&name=31&", "timePlayed=50000&", "complete=true");
    }

    @Test
    public void heartbeatErrorsReachTheDelegateAndItsConfigNeedsHeartbeat() {
        EventEmitter withoutHeartbeat = new EventEmitter();
        new OmnitureComponent(withoutHeartbeat, context, "Player", "id");
        withoutHeartbeat.emit(OmnitureEventType.SET_HEARTBEAT_CONFIG_DATA, new HashMap<>());
        new OmnitureComponent(emitter, context, "Player", "id", view, true);

        emit(EventType.DID_SET_VIDEO, Event.VIDEO, video("unconfigured", 60000));

        assertTrue(ShadowLog.getLogsForTag("CustomPlayerDelegate").get(0).msg.contains("trackVideoLoad"));
    }

    @Test
    public void collectsAndPausesLifecycleData() throws InterruptedException {
        new OmnitureComponent(emitter, context, "Player", "id");

        emitter.emit(OmnitureEventType.COLLECT_LIFECYCLE_DATA, new HashMap<>());
        awaitHits(1, "internalaction=Lifecycle");
        emitter.emit(OmnitureEventType.PAUSE_COLLECT_LIFECYCLE_DATA, new HashMap<>());

        for (int i = 0; i < 100 && !context.getSharedPreferences("APP_MEASUREMENT_CACHE", 0).contains("ADMS_PauseDate"); i++) {
            Thread.sleep(100);
        }
        assertTrue(context.getSharedPreferences("APP_MEASUREMENT_CACHE", 0).contains("ADMS_PauseDate"));
    }

    private void emit(String type, String key, Object value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        emitter.emit(type, properties);
    }

    private static Video video(String id, Integer durationInMs) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(Video.Fields.ID, id);
        properties.put(Video.Fields.DURATION, durationInMs);
        return new Video(properties);
    }

    // The library queues its hits on a thread of its own, in the order they were tracked.
    private static List<String> awaitHits(int count, String... parts) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<String> hits = ShadowLog.getLogsForTag("ADBMobile").stream()
                    .map(item -> item.msg)
                    .filter(msg -> msg.contains("Request Queued") && Arrays.stream(parts).allMatch(msg::contains))
                    .collect(Collectors.toList());
            if (hits.size() >= count) {
                return hits;
            }
            Thread.sleep(100);
        }
        fail("fewer than " + count + " hits with " + Arrays.toString(parts));
        return null;
    }
}
