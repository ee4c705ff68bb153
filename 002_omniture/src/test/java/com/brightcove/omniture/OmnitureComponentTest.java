/*
 * Checks an OmnitureComponent built from a report suite and a tracking server. The tests cover its
 * plugin registration, the arguments it refuses and the hits of one playback session. They also
 * cover how media are named and when sessions open or close. Events go out on a plain EventEmitter
 * through TrackedHits.emit, and awaitHits then waits for hits that hold given query fragments.
 * Names come from a MediaNameFactory whose default uses the video's id, else the selected source's
 * URL, else DEFAULT_MEDIA_NAME.
 */
package com.brightcove.omniture;

import static com.brightcove.omniture.TrackedHits.awaitHits;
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

    private final EventEmitter emitter = new EventEmitter();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logHits() {
        // Turns on Adobe's debug log before every test so each tracked hit is printed.
        Config.setDebugLogging(true);
    }

    @Test
    public void registersWithThePlayer() {
        List<Event> registered = new ArrayList<>();
        // The first REGISTER_PLUGIN event is read straight after the constructor, so registration
        // is expected during construction.
        emitter.on(EventType.REGISTER_PLUGIN, registered::add);

        // A null player name falls back to DEFAULT_PLAYER_NAME.
        OmnitureComponent component = new OmnitureComponent(emitter, context, "suite", "localhost", null);

        assertEquals("omniture", registered.get(0).properties.get("pluginName"));
        assertEquals(OmnitureComponent.DEFAULT_PLAYER_NAME, component.getPlayerName());
    }

    @Test
    public void refusesAMissingContextSuiteOrServer() {
        // Context, report suite and tracking server are each required; a whitespace-only suite and
        // an empty server count as missing, just as null does.
        assertThrows(IllegalArgumentException.class, () -> new OmnitureComponent(emitter, null, "suite", "localhost", "p"));
        assertThrows(IllegalArgumentException.class, () -> new OmnitureComponent(emitter, context, null, "localhost", "p"));
        assertThrows(IllegalArgumentException.class, () -> new OmnitureComponent(emitter, context, " ", "localhost", "p"));
        assertThrows(IllegalArgumentException.class, () -> new OmnitureComponent(emitter, context, "suite", null, "p"));
        assertThrows(IllegalArgumentException.class, () -> new OmnitureComponent(emitter, context, "suite", "", "p"));
    }

    @Test
    public void tracksOnePlaybackSession() throws InterruptedException {
        new OmnitureComponent(emitter, context, "suite", "localhost", "Player");

        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("session", 120000));
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(emitter, EventType.PROGRESS, Event.PLAYHEAD_POSITION, 30999);
        emit(emitter, EventType.DID_SEEK_TO, Event.SEEK_POSITION, 60000);
        emit(emitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 75000);
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 75000);
        // COMPLETED carries 90000 ms, yet the total expected below is 30 + 15 + 45 = 90 s, so
        // completion counts up to the 120 s length rather than to this position; ending at 90 s
        // would have given 60.
        emit(emitter, EventType.COMPLETED, Event.PLAYHEAD_POSITION, 90000);

        awaitHits(1, "pe=m_s", "&name=session&", "length=120", "playerName=Player");
        // 0 to 30, the seek, 60 to 75, the pause, then 75 to the full 120 s.
        awaitHits(1, "pe=m_i", "&name=session&", "timePlayed=90&", "complete=true");
    }

    @Test
    public void namesMediaByIdElseSourceUrlElseDefault() {
        OmnitureComponent.MediaNameFactory factory = new OmnitureComponent.DefaultMediaNameFactory();
        Source source = new Source("http://localhost/a.mp4");
        String unknown = OmnitureComponent.DefaultMediaNameFactory.DEFAULT_MEDIA_NAME;

        // The id wins over the source; a null id falls back to the source URL; an empty video with
        // a null-URL source, and the one-argument build given null, both yield DEFAULT_MEDIA_NAME.
        assertEquals("id", factory.build(video("id", 1000), source));
        assertEquals("http://localhost/a.mp4", factory.build(video(null, 1000), source));
        assertEquals(unknown, factory.build(new Video(new HashMap<>()), new Source(null)));
        assertEquals(unknown, factory.build(null));
    }

    @Test
    public void opensWithTheSelectedSourceOrAReplacedFactory() throws InterruptedException {
        OmnitureComponent component = new OmnitureComponent(emitter, context, "suite", "localhost", "Player");
        // A null factory is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> component.setMediaNameFactory(null));

        // The source is selected before the video, and the video has no id, so the first session
        // takes the source URL as its name.
        emit(emitter, EventType.DID_SELECT_SOURCE, Event.SOURCE, new Source("http://localhost/source.mp4"));
        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video(null, 5000));
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(emitter, EventType.DID_PAUSE, Event.PLAYHEAD_POSITION, 3000);
        // The factory is swapped while a session is open; the closing hit awaited below still
        // carries the URL name, so a session keeps the name it opened with.
        component.setMediaNameFactory(new OmnitureComponent.DefaultMediaNameFactory() {
            @Override
            public String build(Video video, Source source) {
                // getDuration() returns the 7000 ms given under DURATION, so the new session is
                // expected as factory-7000 with length=7.
                return "factory-" + video.getDuration();
            }
        });
        // A different video closes the open session before opening its own.
        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video(null, 7000));
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);

        awaitHits(1, "pe=m_i", "timePlayed=3&", "name=http%3A%2F%2Flocalhost%2Fsource.mp4&");
        awaitHits(1, "pe=m_s", "&name=factory-7000&", "length=7&");
    }

    @Test
    public void reopensAfterCompletionButNeverWithoutDuration() throws InterruptedException {
        new OmnitureComponent(emitter, context, "suite", "localhost", "Player");

        // A null duration is stored, and no hit with this name is expected at all, even after a
        // play and a completion.
        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("no-duration", null));
        emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
        emit(emitter, EventType.COMPLETED, Event.PLAYHEAD_POSITION, 0);
        emit(emitter, EventType.DID_SET_VIDEO, Event.VIDEO, video("replayed", 10000));
        // Each round plays the 10 s video from 0 and completes it, so a completed session is
        // expected to reopen on the next play, giving two hits with timePlayed=10.
        for (int i = 0; i < 2; i++) {
            emit(emitter, EventType.DID_PLAY, Event.PLAYHEAD_POSITION, 0);
            emit(emitter, EventType.COMPLETED, Event.PLAYHEAD_POSITION, 10000);
        }

        awaitHits(2, "pe=m_i", "&name=replayed&", "timePlayed=10&");
        // awaitHits with a count of 0 is expected to return an empty list here.
        assertTrue(awaitHits(0, "&name=no-duration&").isEmpty());
    }

    /**
     * Takes an Integer rather than an int so that a null duration can be stored, as the
     * no-duration case needs.
     */
    private static Video video(String id, Integer durationInMs) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(Video.Fields.ID, id);
        properties.put(Video.Fields.DURATION, durationInMs);
        return new Video(properties);
    }
}
