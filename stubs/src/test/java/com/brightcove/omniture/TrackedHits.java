package com.brightcove.omniture;

import static org.junit.Assert.fail;

import android.content.Context;

import com.brightcove.player.event.EventEmitter;

import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * For the parts' tests and examples: plays the host's events and reads the hits that
 * com.adobe.mobile logs once Config.setDebugLogging(true) is on.
 */
public final class TrackedHits {

    private TrackedHits() {
    }

    public static void emit(EventEmitter emitter, String type, Object... keysAndValues) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        emitter.emit(type, properties);
    }

    // The library queues its hits on a thread of its own, in the order they were tracked.
    public static List<String> awaitHits(int count, String... parts) throws InterruptedException {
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

    // Pausing lifecycle collection records the pause in the library's preferences.
    public static boolean awaitLifecyclePaused(Context context) throws InterruptedException {
        for (int i = 0; i < 100 && !context.getSharedPreferences("APP_MEASUREMENT_CACHE", 0).contains("ADMS_PauseDate"); i++) {
            Thread.sleep(100);
        }
        return context.getSharedPreferences("APP_MEASUREMENT_CACHE", 0).contains("ADMS_PauseDate");
    }
}
