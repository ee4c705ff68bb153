// Stand-in for the host player SDK's BaseVideoView, the player's view. It plays nothing: it owns
// the player's EventEmitter and reports the playhead and duration that the last PROGRESS and
// DID_SEEK_TO events on it carried.
package com.brightcove.player.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;

public class BaseVideoView extends FrameLayout {

    private final EventEmitter eventEmitter = new EventEmitter();
    private int currentPosition;
    private long currentPositionLong;
    private int duration;
    private long durationLong;

    public BaseVideoView(Context context) {
        super(context);
        eventEmitter.on(EventType.PROGRESS, e -> record(e, Event.PLAYHEAD_POSITION, Event.PLAYHEAD_POSITION_LONG));
        eventEmitter.on(EventType.DID_SEEK_TO, e -> record(e, Event.SEEK_POSITION, Event.SEEK_POSITION_LONG));
    }

    /**
     * A key missing from the event stores 0, so PROGRESS carrying only playheadPosition 30000
     * yields positions 30000 and 0, whereas the real view reports actual playback for both.
     */
    private void record(Event event, String positionKey, String positionLongKey) {
        currentPosition = event.getIntegerProperty(positionKey);
        currentPositionLong = event.getLongProperty(positionLongKey);
        if (event.properties.containsKey(Video.Fields.DURATION)) {
            duration = event.getIntegerProperty(Video.Fields.DURATION);
        }
        if (event.properties.containsKey(Video.Fields.DURATION_LONG)) {
            durationLong = event.getLongProperty(Video.Fields.DURATION_LONG);
        }
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public long getCurrentPositionLong() {
        return currentPositionLong;
    }

    public int getDuration() {
        return duration;
    }

    public long getDurationLong() {
        return durationLong;
    }
}
