/*
 * Bridges Brightcove player events to Adobe video tracking. Each session goes either through the
 * static Media measurement calls or, when the heartbeat constructor enables it, through a
 * MediaHeartbeat tracker. Listeners added at construction turn set-video, play, pause, seek,
 * progress, completion and activity-stop events into calls to openVideo, play, stopPlayback and
 * closeCurrentVideo. Those methods share the TrackingState field, the current video, source and
 * media name, and the last progress position in seconds. With heartbeat enabled, a
 * setHeartbeatConfigData event must create the tracker before any session is opened or played.
 */
package com.brightcove.omniture;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Component;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.NumberUtil;
import com.brightcove.player.view.BaseVideoView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks video playback using Adobe Omniture, either through Media measurement
 * or, when enabled, through Media Heartbeat.
 * <p>
 * To view information logged, use the logcat with tag='OmnitureComponent'.
 * <p>
 * You may also call {@link #setVideoMetadata(Map)} in order to report any Omniture specific
 * values. Note that this is an optional step.
 */
@Emits(
        events = {EventType.REGISTER_PLUGIN}
)
@ListensFor(
        events = {
                EventType.DID_SELECT_SOURCE,
                EventType.DID_SET_VIDEO,
                EventType.DID_PLAY,
                EventType.DID_PAUSE,
                EventType.DID_SEEK_TO,
                EventType.PROGRESS,
                EventType.COMPLETED,
        EventType.ACTIVITY_STOPPED,
        "setHeartbeatConfigData",
                "collectLifecycleData",
        "pauseCollectLifecycleData"
        }
)
public class OmnitureComponent extends AbstractComponent implements Component {

    public static final String TAG = OmnitureComponent.class.getSimpleName();
    // The constructor puts this in place of a null player name, so getPlayerName and the session
    // settings built later never receive null.
    public static final String DEFAULT_PLAYER_NAME = "Default Player";
    // Reported as the video ID in the heartbeat media object when the video properties have no ID
    // or an empty one.
    public static final String DEFAULT_MEDIA_ID = "unknown";
    public static final String VIDEO_ID = "videoId";
    // Keys read from the properties of a setHeartbeatConfigData event. The four string keys are
    // converted with toString, and the SSL and debug-logging keys must hold Boolean values.
    public static final String HEARTBEAT_TRACKING_SERVER = "heartbeatTrackingServer";
    public static final String HEARTBEAT_CHANNEL = "heartbeatChannel";
    public static final String HEARTBEAT_OVP = "heartbeatOVP";
    public static final String HEARTBEAT_APP_VERSION = "heartbeatAppVersion";
    public static final String HEARTBEAT_SSL= "heartbeatSSL";
    public static final String HEARTBEAT_DEBUG_LOGGING = "heartbeatDebugLogging";


    // States of the single tracked session. openVideo moves CLOSED to OPEN, play moves OPEN or
    // STOPPED to PLAYING, stopPlayback moves PLAYING to STOPPED, and closeCurrentVideo returns any
    // other state to CLOSED.
    public enum TrackingState {
        CLOSED,
        OPEN,
        PLAYING,
        STOPPED
    }

    private String playerName;
    private String playerId;
    // Starts as CLOSED in the constructor, and every handler reads it to decide which Omniture
    // call, if any, is allowed.
    private TrackingState state;
    private Media mediaMeasurement;
    // Last non-negative playhead position in whole seconds from PROGRESS events. A value of -1
    // means none has been seen since the last close, and the seek handler skips its stop call in
    // that case.
    private long currentPlaybackPosition = -1L;
    // Builds currentMediaName on each openVideo. The result is the key passed to every Media play,
    // stop and close call for the session.
    private MediaNameFactory mediaNameFactory;

    private Video currentVideo;
    // Last source announced by DID_SELECT_SOURCE. It is not cleared on close, and it feeds both
    // the media name and the ID fallback in getVideoProperties.
    private Source currentSource;
    private String currentMediaName;
    // Copy of the map given to setVideoMetadata, passed as custom metadata to trackSessionStart on
    // the heartbeat path. It stays null until set.
    private Map<String, String> videoMetadata;

    // Plugin Specific
    private MediaHeartbeat videoHeartbeat;
    // Set once by the heartbeat constructor and false otherwise. Each tracking call branches on it
    // between the heartbeat tracker and the static Media methods.
    private boolean useHeartbeat;
    // Created only when heartbeat is enabled, then handed to the MediaHeartbeat built by the
    // configuration handler.
    private MediaHeartbeat.MediaHeartbeatDelegate mMediaHeartbeatDelegate;
    private BaseVideoView baseVideoView;

    OnSelectedSourceListener onSelectedSourceListener;
    OnDidSetVideoListener onDidSetVideoListener;
    OnPlayListener onPlayListener;
    OnPauseListener onPauseListener;
    OnProgressListener onProgressListener;
    OnDidSeekToListener onDidSeekToListener;
    OnVideoCompletedListener onVideoCompletedListener;
    OnCollectLifeCycleDataListener onCollectLifeCycleDataListener;
    OnPauseCollectLifeCycleDataListener onPauseCollectLifeCycleDataListener;
    OnSetHeartbeatConfigDataListener onSetHeartbeatConfigDataListener;
    OnActivityStoppedListener onActivityStoppedListener;


    /**
     * Initializes this component for tracking Omniture video events.
     *
     * @param eventEmitter
     * @param context
     * @param playerName
     * @param playerId
     */
    public OmnitureComponent(EventEmitter eventEmitter,
                             Context context,
                             String playerName,
                             String playerId) {
        super(eventEmitter, OmnitureComponent.class);
        Log.d(TAG, "Initializing OmnitureComponent");

        // Checked before Config.setContext needs it. When this throws, no listener has been added
        // and no plugin event has been emitted.
        if (context == null) {
            throw new IllegalArgumentException("a valid Context is required for Omniture");
        }
        this.state = TrackingState.CLOSED;
        this.playerId = playerId;
        this.playerName = (playerName != null) ? playerName : DEFAULT_PLAYER_NAME;
        // The default factory names media by video ID, then by source URL. A replacement set
        // through setMediaNameFactory takes effect at the next openVideo.
        this.mediaNameFactory = new DefaultMediaNameFactory();

        Config.setContext(context);
        this.mediaMeasurement = new Media();

        // Listeners are added here, before the heartbeat constructor sets useHeartbeat. They read
        // that field only when events arrive, so the later assignment still applies.
        initializeListeners();

        // Announces the plugin to the player through REGISTER_PLUGIN under the name omniture.
        Map<String, Object> map = new HashMap<>();
        map.put("pluginName", "omniture");
        this.eventEmitter.emit(EventType.REGISTER_PLUGIN, map);
    }

    /**
     * Initializes this component for tracking Omniture video events,
     * optionally through Media Heartbeat.
     *
     * @param eventEmitter
     * @param context
     * @param playerName
     * @param playerId
     */
    public OmnitureComponent(EventEmitter eventEmitter,
                             Context context,
                             String playerName,
                             String playerId, BaseVideoView baseVideoView, boolean useHeartbeat) {
        // The delegating call registers listeners and emits the plugin event first; the heartbeat
        // fields are filled in afterwards.
        this(eventEmitter, context, playerName, playerId);
        this.useHeartbeat = useHeartbeat;
        // Without heartbeat, the view is not kept and no delegate exists, and a later
        // setHeartbeatConfigData event is ignored.
        if (useHeartbeat) {
            this.baseVideoView = baseVideoView;
            mMediaHeartbeatDelegate = new CustomMediaHeartbeatDelegate(baseVideoView);
        }
    }

    /**
     * Returns the Omniture player name
     *
     * @return the Omniture player name
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * Returns the Omniture player ID
     *
     * @return the Omniture player ID
     */
    public String getPlayerId() {
        return playerId;
    }

    /**
     * Sets the {@link MediaNameFactory} to use when building names for use with
     * Omniture.
     *
     * @param mediaNameFactory
     */
    public void setMediaNameFactory(MediaNameFactory mediaNameFactory) {
        if (mediaNameFactory != null) {
            this.mediaNameFactory = mediaNameFactory;
        } else {
            throw new IllegalArgumentException("must provide a valid MediaNameFactory");
        }
    }

    /**
     * Returns the user-provided video metadata that is to be associated with
     * all events tracked by Omniture.
     *
     * @return The metadata
     */
    public Map<String, String> getVideoMetadata() {
        // Returns a read-only view, so callers cannot change the stored copy and must go through
        // setVideoMetadata instead.
        return Collections.unmodifiableMap(this.videoMetadata);
    }

    /**
     * Sets the user-provided video metadata that is to be associated with
     * all events tracked by Omniture.
     *
     * @param params The key-value pairs representing the metadata
     */
    public void setVideoMetadata(Map<String, String> params) {
        // The map is copied, so later changes to the caller's map do not reach the tracker, and a
        // null map throws from the HashMap constructor. New values apply from the next openVideo.
        videoMetadata = new HashMap<>(params);
    }

    /**
     * Returns the user-provided {@link Media} instance.
     *
     * @return the previously-provided Media instance
     */
    public Media getMediaMeasurement() {
        return mediaMeasurement;
    }

    /**
     * Sets the user-provided {@link Media} instance to use for tracking with
     * Omniture. The object lifecycle for 'm' will be tied to the lifecycle
     * of this component (eg Omniture will attempt to close any open sessions upon
     * detecting a 'completed' event).
     *
     * @param m
     */
    public void setMediaMeasurement(Media m) {
        if (m != null) {
            mediaMeasurement = m;
        } else {
            throw new IllegalArgumentException("must provide a valid Media instance");
        }
    }

    // Creates one listener per handled event and registers each under its event name. The three
    // string events are custom ones that must be emitted on this same emitter.
    protected void initializeListeners() {
        this.onSelectedSourceListener = new OnSelectedSourceListener();
        this.onDidSetVideoListener = new OnDidSetVideoListener();
        this.onPlayListener = new OnPlayListener();
        this.onPauseListener = new OnPauseListener();
        this.onDidSeekToListener = new OnDidSeekToListener();
        this.onProgressListener = new OnProgressListener();
        this.onVideoCompletedListener = new OnVideoCompletedListener();
        this.onCollectLifeCycleDataListener = new OnCollectLifeCycleDataListener();
        this.onPauseCollectLifeCycleDataListener = new OnPauseCollectLifeCycleDataListener();
        this.onSetHeartbeatConfigDataListener = new OnSetHeartbeatConfigDataListener();
        this.onActivityStoppedListener = new OnActivityStoppedListener();

        addListener(EventType.DID_SELECT_SOURCE, this.onSelectedSourceListener);
        addListener(EventType.DID_SET_VIDEO, this.onDidSetVideoListener);
        addListener(EventType.DID_PLAY, this.onPlayListener);
        addListener(EventType.DID_PAUSE, this.onPauseListener);
        addListener(EventType.DID_SEEK_TO, this.onDidSeekToListener);
        addListener(EventType.PROGRESS, this.onProgressListener);
        addListener(EventType.COMPLETED, this.onVideoCompletedListener);
        addListener(EventType.ACTIVITY_STOPPED, this.onActivityStoppedListener);
        addListener("collectLifecycleData", this.onCollectLifeCycleDataListener);
        addListener("pauseCollectLifecycleData", this.onPauseCollectLifeCycleDataListener);
        addListener("setHeartbeatConfigData", this.onSetHeartbeatConfigDataListener);
    }

    protected class OnSelectedSourceListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            // Only a non-null source replaces the stored one, so an event without a source keeps
            // the previous value.
            Source source = (Source) event.properties.get("source");
            if (source != null) {
                currentSource = source;
            }
        }
    }

    protected class OnDidSetVideoListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            Video newVideo = (Video) event.properties.get(Event.VIDEO);
            Log.v(TAG, "OnDidSetVideoListener. " + newVideo);

            if (newVideo == null) {
                Log.e(TAG, "got a null Video on DID_SET_VIDEO, cannot track with Omniture");
                return;
            }

            // a different Video replaces the one whose session is still open
            if (state != TrackingState.CLOSED && currentVideo != null) {
                if (!newVideo.equals(currentVideo)) {
                    closeCurrentVideo();
                }
            }

            // Properties come from the video, or, if it has none, from this event's duration and
            // the selected source.
            openVideo(newVideo, getVideoProperties(newVideo, event));
        }
    }

    protected class OnPlayListener implements EventListener {
        @Override
        public void processEvent(Event event) {

            // Positions arrive in milliseconds, with the long property preferred, and are
            // truncated to whole seconds; for example, 61999 ms becomes 61.
            long position = event.properties.containsKey(Event.PLAYHEAD_POSITION_LONG) ?
                    event.getLongProperty(Event.PLAYHEAD_POSITION_LONG) / 1000L :
                    (long) event.getIntegerProperty(Event.PLAYHEAD_POSITION) / 1000;

            // we received a 'play' when the current Video state was 'closed'
            if (state.equals(TrackingState.CLOSED) && currentVideo != null) {
                openVideo(currentVideo, getVideoProperties(currentVideo, event));
            }
            // play acts only from OPEN or STOPPED, so a repeated DID_PLAY while PLAYING sends
            // nothing.
            play(position);
        }
    }

    protected class OnPauseListener implements EventListener {
        @Override
        public void processEvent(Event event) {

            long position = event.properties.containsKey(Event.PLAYHEAD_POSITION_LONG) ?
                    event.getLongProperty(Event.PLAYHEAD_POSITION_LONG) / 1000L :
                    (long) event.getIntegerProperty(Event.PLAYHEAD_POSITION) / 1000;

            // Takes effect only while PLAYING; a pause in any other state is ignored.
            stopPlayback(position);
        }
    }

    protected class OnDidSeekToListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            Log.d(TAG, "Tracking Seek Event: state="
                    + state + " previous position=" + currentPlaybackPosition);

            // Seeks outside PLAYING are not reported; the next DID_PLAY carries the new position
            // instead.
            if (state == TrackingState.PLAYING) {
                // notify pause play for Omniture prior to seek
                if (currentPlaybackPosition >= 0) {
                    // Reports a stop at the last progress position and then a play at the target,
                    // both with ignoreState, so the state stays PLAYING. For example, last
                    // progress 30 s and a seek to 90000 ms give a stop at 30 and then a play at
                    // 90.
                    stopPlayback(currentPlaybackPosition, true);
                }

                // read new playhead position
                long seekToPosition = event.properties.containsKey(Event.SEEK_POSITION_LONG) ?
                        event.getLongProperty(Event.SEEK_POSITION_LONG) / 1000L :
                        (long) event.getIntegerProperty(Event.SEEK_POSITION) / 1000;

                // A negative seek target skips the resume call, while the state still reads
                // PLAYING.
                if (seekToPosition >= 0) {
                    // notify resumed play for Omniture after seek
                    play(seekToPosition, true);
                }

                Log.d(TAG, "End Tracking Seek Event: state="
                        + state + " currentPlaybackPosition=" + currentPlaybackPosition
                        + " seekToPosition=" + seekToPosition);
            }
        }
    }

    /**
     * Used to track changes in the playback position.
     */
    protected class OnProgressListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            long position = event.properties.containsKey(Event.PLAYHEAD_POSITION_LONG) ?
                    event.getLongProperty(Event.PLAYHEAD_POSITION_LONG) / 1000L :
                    (long) event.getIntegerProperty(Event.PLAYHEAD_POSITION) / 1000;

            // Negative positions are ignored, so only closeCurrentVideo brings the -1 value back.
            if (position >= 0) {
                currentPlaybackPosition = position;
            }
        }
    }

    protected class OnVideoCompletedListener implements EventListener {
        @Override
        public void processEvent(Event event) {

            // Only a playing session reports a final stop at the full duration in seconds and,
            // with heartbeat, trackComplete. An open or stopped session is closed without either
            // call.
            if (state == TrackingState.PLAYING) {
                long position = currentVideo.getDurationLong() / 1000L;
                stopPlayback(position);
                if (useHeartbeat) {
                    videoHeartbeat.trackComplete();
                }
            }

            // The close is always attempted; it does nothing when the session is already CLOSED.
            closeCurrentVideo();
        }

    }

    protected class OnCollectLifeCycleDataListener implements EventListener {
        public void processEvent(Event event) {
           // Forwards the custom collectLifecycleData event straight to the Config lifecycle call
           // without touching the tracking state.
           Config.collectLifecycleData();
        }
    }

    protected class OnPauseCollectLifeCycleDataListener implements EventListener {
        public void processEvent(Event event) {
            Config.pauseCollectingLifecycleData();
        }
    }

    protected class OnSetHeartbeatConfigDataListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            Log.v(TAG, "OnSetHeartbeatConfigDataListener");
            // Ignored unless heartbeat was enabled at construction. Otherwise it builds the config
            // from the event keys plus this component's player name, replacing any earlier
            // tracker.
            if (useHeartbeat) {
                String trackingServer = event.properties.get(HEARTBEAT_TRACKING_SERVER).toString();
                String ovp = event.properties.get(HEARTBEAT_OVP).toString();
                String appVersion = event.properties.get(HEARTBEAT_APP_VERSION).toString();
                String channel = event.properties.get(HEARTBEAT_CHANNEL).toString();
                boolean ssl = (Boolean) event.properties.get(HEARTBEAT_SSL);
                boolean debugLogging = (Boolean) event.properties.get(HEARTBEAT_DEBUG_LOGGING);
                MediaHeartbeatConfig config = new MediaHeartbeatConfig();
                config.trackingServer = trackingServer;
                config.channel = channel;
                config.appVersion = appVersion;
                config.ovp = ovp;
                config.playerName = playerName;
                config.ssl = ssl;
                config.debugLogging = debugLogging;
                // This is the only assignment of videoHeartbeat, so heartbeat sessions cannot
                // start before this event arrives.
                videoHeartbeat = new MediaHeartbeat(mMediaHeartbeatDelegate, config);
            }
        }
    }

    protected class OnActivityStoppedListener implements EventListener {
        @Override
        public void processEvent(Event event) {
            Log.v(TAG, "onActivityStoppedListener");
            // Closes any open session when the activity stops; a later DID_PLAY reopens the
            // current video.
            closeCurrentVideo();
        }

    }

    /**
     * Allows for the user to provide an application-specific
     * name for the currently-playing media item that will be
     * returned. This is necessary because the SDK does not know
     * from the video metadata alone what the name of the
     * media item should be.
     */
    public interface MediaNameFactory {
        /**
         * Returns a name for the currently-playing media item.
         *
         * @param video
         * @return a String representing the name of the currently-playing video
         */
        String build(Video video);

        /**
         * The form openVideo calls, passing the last selected source, which may be null.
         */
        String build(Video video, Source source);
    }

    // Picks the video ID, then the source URL, then DEFAULT_MEDIA_NAME, in that order.
    public static class DefaultMediaNameFactory implements MediaNameFactory {
        public static final String TAG = DefaultMediaNameFactory.class.getSimpleName();
        public static final String DEFAULT_MEDIA_NAME = "--video name unknown--";

        @Override
        public String build(Video video) {
            return build(video, null);
        }

        @Override
        public String build(Video video, Source source) {
            String name = DEFAULT_MEDIA_NAME;

            if (video == null) {
                Log.w(TAG, "got null Video, using default media name");
                return name;
            }

            Map<String, Object> props = video.getProperties();
            video.getSourceCollections();

            // use the Video ID if it exists...
            if (props != null && props.size() > 0) {
                Object id = props.get(Video.Fields.ID);

                if (id != null) {
                    return id.toString();
                }
            }

            // otherwise, use any available Source's URL...
            if (source != null && source.getUrl() != null) {
                name = source.getUrl();
            }

            return name;
        }
    }

    // Overloads that default the properties to the video's own map and the custom metadata to the
    // stored videoMetadata.
    protected void openVideo(Video video) {
        openVideo(video, video.getProperties());
    }

    protected void openVideo(Video video, Map<String, Object> props) {
        openVideo(video, props, videoMetadata);
    }

    /**
     * Opens a new media measurement session with Omniture for the given Video.
     * If the given Video has all the required fields to track with Omniture,
     * then this method will transition the tracking state to "Open", otherwise
     * no Omniture session will be opened and this component will remain in the
     * "Closed" state.
     *
     * @param video
     * @param props the video properties map
     */
    protected void openVideo(Video video, Map<String, Object> props, Map<String, String> customMetadata) {

        // Only the properties map is checked; the video itself is stored and passed to the name
        // factory as given.
        if (props == null) {
            throw new IllegalArgumentException("Video properties Map must not be null");
        }

        // currentVideo and currentMediaName are reassigned even when no session opens, so later
        // play and close calls use this name.
        currentVideo = video;
        currentMediaName = mediaNameFactory.build(currentVideo, currentSource);
        Long duration = Video.getLongProperty(props, Video.Fields.DURATION_LONG);
        Object videoIdAsObject = props.get(Video.Fields.ID);
        String videoID = videoIdAsObject == null ? null : videoIdAsObject.toString();
        // Duration goes from milliseconds to whole seconds, with -1 marking it as missing. For
        // example, 125500 ms gives 125, while 400 ms gives 0, which still passes the check below.
        duration = duration != null ? (duration / 1000L) : -1L;
        videoID = videoID == null || videoID.isEmpty() ? DEFAULT_MEDIA_ID : videoID;

        Log.v(TAG, "openVideo(). TrackingState=" + state
                + ", currentMediaName=" + currentMediaName
                + ", duration=" + duration
                + ", video=" + video);

        // Opens only from CLOSED with a name and a known duration; both else branches only log and
        // keep the state.
        if ((state == TrackingState.CLOSED) && (currentMediaName != null) && (duration != -1L)) {
            Log.d(TAG, "Opening Omniture session: state="
                    + state + " name=" + currentMediaName + " duration="
                    + duration + " player=" + playerName);

            if (useHeartbeat) {
                // The heartbeat path reports the video ID and the custom metadata, while the Media
                // path reports the player name and ID instead. Either way, the state becomes OPEN.
                MediaObject mediaObject = MediaHeartbeat.createMediaObject(currentMediaName, videoID, (double) duration, MediaHeartbeat.StreamType.VOD);
                videoHeartbeat.trackSessionStart(mediaObject, customMetadata);
            } else {
                MediaSettings mediaSettings = Media.settingsWith(currentMediaName, duration, playerName, playerId);

                // the open callback is not used
                Media.open(mediaSettings, item -> {
                });
            }

            state = TrackingState.OPEN;
        } else if (state != TrackingState.CLOSED) {
            Log.e(TAG, "could not open Omniture session as incorrect state encountered: state=" + state);
        } else {
            Log.e(TAG, "could not open Omniture session as the Video was missing some required fields: name="
                    + currentMediaName
                    + " duration="
                    + duration);
        }
    }

    // Deprecated Integer overloads behave like the long ones, but they skip a null offset and pass
    // the offset on as a double.
    @Deprecated
    protected void play (Integer offset) {
        play (offset, false);
    }

    protected void play(long offset) {
        play(offset, false);
    }

    @Deprecated
    protected void play (Integer offset, boolean ignoreState) {
        Log.v(TAG, "play(). TrackingState=" + state + ", currentMediaName=" + currentMediaName + ", position=" + offset);

        // Play is allowed from OPEN or STOPPED with a media name. ignoreState bypasses this check
        // and also leaves the state unchanged, which the seek handler relies on.
        boolean canPlay = ((state == TrackingState.OPEN) || (state == TrackingState.STOPPED))
                && (currentMediaName != null);

        if ((ignoreState || canPlay) && (offset != null)) {
            Log.d(TAG, "Tracking play: state="
                    + state + " name=" + currentMediaName + " offset=" + offset);
            if (useHeartbeat) {
                videoHeartbeat.trackPlay();
            } else {
                Media.play(currentMediaName, offset.doubleValue());
            }
            if (!ignoreState) {
                state = TrackingState.PLAYING;
            }
        }
    }

    protected void play(long offset, boolean ignoreState) {
        Log.v(TAG, "play(). TrackingState=" + state + ", currentMediaName=" + currentMediaName + ", position=" + offset);

        // Same rule as the Integer form: OPEN or STOPPED with a name. ignoreState sends the call
        // without checking or changing the state.
        boolean canPlay = ((state == TrackingState.OPEN) || (state == TrackingState.STOPPED))
                && (currentMediaName != null);

        if (ignoreState || canPlay) {
            Log.d(TAG, "Tracking play: state="
                    + state + " name=" + currentMediaName + " offset=" + offset);
            if (useHeartbeat) {
                videoHeartbeat.trackPlay();
            } else {
                Media.play(currentMediaName, offset);
            }
            if (!ignoreState) {
                state = TrackingState.PLAYING;
            }
        }
    }

    @Deprecated
    protected void stopPlayback(Integer offset) {
        stopPlayback (offset, false);
    }

    protected void stopPlayback(long offset) {
        stopPlayback(offset, false);
    }

    @Deprecated
    protected void stopPlayback(Integer offset, boolean ignoreState) {
        Log.v(TAG, "stopPlayback(). TrackingState=" + state + ", currentMediaName=" + currentMediaName + ", position=" + offset);

        // Stop is allowed only from PLAYING with a name. ignoreState sends the call without
        // checking or changing the state.
        boolean canStop = (state == TrackingState.PLAYING) && (currentMediaName != null);

        if ((ignoreState || canStop) && (offset != null)) {
            Log.d(TAG, "Tracking stop event: state="
                    + state + " name=" + currentMediaName + " offset=" + offset);
            if (useHeartbeat) {
                videoHeartbeat.trackPause();
            } else {
                Media.stop(currentMediaName, offset.doubleValue());
            }
            if (!ignoreState) {
                state = TrackingState.STOPPED;
            }
        }
    }


    protected void stopPlayback(long offset, boolean ignoreState) {
        Log.v(TAG, "stopPlayback(). TrackingState=" + state + ", currentMediaName=" + currentMediaName + ", position=" + offset);

        // Same rule as the Integer form. The seek handler uses ignoreState here so that PLAYING
        // survives the stop it reports.
        boolean canStop = (state == TrackingState.PLAYING) && (currentMediaName != null);

        if (ignoreState || canStop) {
            Log.d(TAG, "Tracking stop event: state="
                    + state + " name=" + currentMediaName + " offset=" + offset);
            if (useHeartbeat) {
                videoHeartbeat.trackPause();
            } else {
            Media.stop(currentMediaName, offset);
            }
            if (!ignoreState) {
                state = TrackingState.STOPPED;
            }
        }
    }

    /**
     * Close the current video play-out in progress, by closing the Omniture session.
     * Also resets the playhead position to '-1'.
     */
    protected void closeCurrentVideo() {
        Log.v(TAG, "closeCurrentVideo(). TrackingState=" + state + ", currentMediaName=" + currentMediaName);
        // Requires a non-CLOSED session with a name, so repeated closes send nothing, and neither
        // does a session that never opened.
        if ((state != TrackingState.CLOSED) && (currentMediaName != null)) {
            Log.d(TAG, "Closing Omniture session: state="
                    + state + " name=" + currentMediaName);
            if (useHeartbeat) {
                videoHeartbeat.trackSessionEnd();
            } else {
                Media.close(currentMediaName);
            }
            state = TrackingState.CLOSED;
            // Resetting the position means a seek early in the next session skips its stop call
            // until progress arrives.
            currentPlaybackPosition = -1L;
        }
    }

    @NonNull
    private Map<String, Object> getVideoProperties(@Nullable Video video, @Nullable Event event) {
        if (video == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> props = video.getProperties();
        // Non-empty video properties are used as they are. Otherwise a new map is built from the
        // event so openVideo can still find a duration and an ID.
        if (event != null && props.isEmpty()) {
            props = new HashMap<>();
            long duration = event.properties.containsKey(Video.Fields.DURATION_LONG) ?
                    event.getLongProperty(Video.Fields.DURATION_LONG) :
                    event.getIntegerProperty(Video.Fields.DURATION);

            // A zero or negative duration is left out, so openVideo sees none and does not open.
            // For example, 90000 ms is stored as both the int and the long duration.
            if (duration > 0) {
                props.put(Video.Fields.DURATION, NumberUtil.safeLongToInt(duration));
                props.put(Video.Fields.DURATION_LONG, duration);
            }

            if (currentSource != null) {
                // The selected source URL is stored under the ID field, so the media name factory
                // sees no video ID, but the heartbeat path reports the URL as the video ID.
                props.put(Video.Fields.ID, currentSource.getUrl());
            }
        }
        return props;
    }

    // Exposes the current tracking state to subclasses and to code in the same package.
    protected TrackingState getState() {
        return state;
    }
}
