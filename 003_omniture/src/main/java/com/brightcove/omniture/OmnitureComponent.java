package com.brightcove.omniture;

import android.content.Context;
import android.util.Log;

import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.primetime.va.ConfigData;
import com.adobe.primetime.va.adb.VideoHeartbeat;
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
import com.brightcove.player.view.BaseVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Omniture component to track video events and playback
 */
@Emits(events = {
          EventType.REGISTER_PLUGIN,
})
@ListensFor(events = {
          EventType.DID_SELECT_SOURCE,
          EventType.DID_SET_VIDEO,
          EventType.DID_PLAY,
          EventType.DID_PAUSE,
          EventType.DID_SEEK_TO,
          EventType.PROGRESS,
          EventType.COMPLETED,
          OmnitureEventType.SET_HEARTBEAT_CONFIG_DATA,
          OmnitureEventType.COLLECT_LIFECYCLE_DATA,
          OmnitureEventType.PAUSE_COLLECT_LIFECYCLE_DATA,
})
public class OmnitureComponent
        extends AbstractComponent
        implements Component {

    public static final String TAG = OmnitureComponent.class.getSimpleName();

    public static final String DEFAULT_PLAYER_NAME = "Default Player";

    //Event property names
    public static final String VIDEO_ID = "videoId";
    // Keys read from SET_HEARTBEAT_CONFIG_DATA event properties.
    public static final String HEARTBEAT_TRACKING_SERVER = "heartbeatTrackingServer";
    public static final String HEARTBEAT_JOB_ID = "heartbeatJobId";
    public static final String HEARTBEAT_PUBLISHER = "heartbeatPublisher";
    public static final String HEARTBEAT_CHANNEL = "heartbeatChannel";
    public static final String HEARTBEAT_OVP = "heartbeatOVP";
    public static final String HEARTBEAT_SDK = "heartbeatSDK";
    public static final String HEARTBEAT_DEBUG_LOGGING = "heartbeatDebugLogging";

    /**
     * Tracking states tracked so we don't end up sending inappropriate Omniture events
     */
    public enum TrackingState {
        CLOSED,
        OPEN,
        PLAYING,
        STOPPED
    }

    /**
     * Flag to check Video Heartbeat state.
     */
    private boolean useHeartbeat;

    /**
     * VideoHeartbeat instance. This will configure heartbeat data for the {@code BaseVideoView}.
     */
    private VideoHeartbeat videoHeartbeat;

    /**
     * Omniture SDK instance
     */
    private Media mediaMeasurement;

    /**
     * Factory for generating names, as required by the Media class
     */
    private MediaNameFactory mediaNameFactory;

    /**
     * Most recently processed Video
     */
    private Video currentVideo;

    /**
     * Most recently selected Source
     */
    private Source currentSource;

    /**
     * Last seen playback position
     */
    private int currentPlaybackPosition = -1;

    /**
     * Cached name of current media/video, build from either the Video object or the URL of the
     * selected source.  For Brightcove Video Cloud assets, the id property is used.
     */
    private String currentMediaName;

    /**
     * String to use for player name
     */
    private String playerName;

    /**
     * String to use for player id
     */
    private String playerId;

    /**
     * Tracking state
     */
    private TrackingState state;

    /**
     * Constructor for if only track lifecycle events would like to be called. Creates this
     * {@code OmnitureComponent} instance and starts handling events.
     *
     * @param eventEmitter to emit and listen events on.
     * @param context Android application context.
     * @param playerName playername string. Can be {@code null}.
     * @param playerId playerId string
     */
    public OmnitureComponent(EventEmitter eventEmitter, Context context, String playerName,
            String playerId) {
        // Listeners are registered before REGISTER_PLUGIN is emitted.
        super(eventEmitter, OmnitureComponent.class);

        Log.d(TAG, "Initializing OmnitureComponent");

        if (context == null) {
            throw new IllegalArgumentException("a valid Context is required for Omniture");
        }

        this.state = TrackingState.CLOSED;
        this.playerId = playerId;
        // A null name falls back to DEFAULT_PLAYER_NAME, so playerName is never null.
        this.playerName = (playerName != null) ? playerName : DEFAULT_PLAYER_NAME;

        //Provide a workable default media name factory
        this.mediaNameFactory = new DefaultMediaNameFactory();

        //Set static context
        Config.setContext(context);

        //Instantiate media measurement
        this.mediaMeasurement = new Media();

        initializeListeners();
        // Emit an event to register this plugin into metrics system.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("pluginName", "omniture");
        eventEmitter.emit(EventType.REGISTER_PLUGIN, properties);
    }

    /**
     * Constructor for if Video Heartbeat are going to be used. Creates this
     * {@code OmnitureComponent} instance and starts handling events.
     *
     * @param eventEmitter to emit and listen events on.
     * @param context Android application context.
     * @param playerName playername string. Can be {@code null}.
     * @param playerId players ID
     * @param baseVideoView on which the plugin is going to be registered.
     * @param useVideoHeartbeat flag to enable or not Video Heartbeat.
     */
    public OmnitureComponent(EventEmitter eventEmitter, Context context, String playerName,
            String playerId, BaseVideoView baseVideoView, boolean useVideoHeartbeat) {
        this(eventEmitter, context, playerName, playerId);
        // The base constructor runs with useHeartbeat still false. Only after this line do the
        // tracking calls go to videoHeartbeat instead of Media.
        this.useHeartbeat = useVideoHeartbeat;
        if (useHeartbeat) {
            // Using the CustomPlayerDelegate implementation
            CustomPlayerDelegate customPlayerDelegate = new CustomPlayerDelegate(baseVideoView);
            customPlayerDelegate.setPlayerName(this.playerName);
            videoHeartbeat = new VideoHeartbeat(customPlayerDelegate);
        }
    }

    /** Returns the player name. */
    public String getPlayerName() {
        return playerName;
    }

    /** Returns the player Id. */
    public String getPlayerId() {
        return playerId;
    }

    /**
     * Allows to set the {@see MediaNameFactory} used to build the names of the media.  Rather
     * than getting deep into the Omniture API for representation of media assets, this allows
     * us to just work with a name through its operations.
     *
     * @param factory used to build media names
     */
    public void setMediaNameFactory(MediaNameFactory factory) {
        // Rejecting null keeps openVideo from calling build on a null factory.
        if (factory == null) {
            throw new IllegalArgumentException("must provide a valid MediaNameFactory");
        }

        mediaNameFactory = factory;
    }

    /** Returns the Omniture media instance used by this component for tracking */
    public Media getMediaMeasurement() {
        return mediaMeasurement;
    }

    /** Allows the Omniture Media instance to be replaced, for special cases */
    public void setMediaMeasurement(Media measure) {
        // Rejecting null keeps getMediaMeasurement from returning null.
        if (measure == null) {
            throw new IllegalArgumentException("must provide a valid Media instance");
        }

        mediaMeasurement = measure;
    }

    // Each listener is kept in a field so the same instance stays reachable after registration.
    protected void initializeListeners() {
        onSelectedSourceListener = new OnSelectedSourceListener();
        onDidSetVideoListener = new OnDidSetVideoListener();
        onPlayListener = new OnPlayListener();
        onPauseListener = new OnPauseListener();
        onDidSeekToListener = new OnDidSeekToListener();
        onProgressListener = new OnProgressListener();
        onVideoCompletedListener = new OnVideoCompletedListener();
        onCollectLifeCycleDataListener = new OnCollectLifeCycleDataListener();
        onPauseCollectLifeCycleDataListener = new OnPauseCollectLifeCycleDataListener();
        onSetHeartbeatConfigDataListener = new OnSetHeartbeatConfigDataListener();

        addListener(EventType.DID_SELECT_SOURCE, onSelectedSourceListener);
        addListener(EventType.DID_SET_VIDEO, onDidSetVideoListener);
        addListener(EventType.DID_PLAY, onPlayListener);
        addListener(EventType.DID_PAUSE, onPauseListener);
        addListener(EventType.DID_SEEK_TO, onDidSeekToListener);
        addListener(EventType.PROGRESS, onProgressListener);
        addListener(EventType.COMPLETED, onVideoCompletedListener);
        addListener(OmnitureEventType.COLLECT_LIFECYCLE_DATA, onCollectLifeCycleDataListener);
        addListener(OmnitureEventType.PAUSE_COLLECT_LIFECYCLE_DATA, onPauseCollectLifeCycleDataListener);
        addListener(OmnitureEventType.SET_HEARTBEAT_CONFIG_DATA, onSetHeartbeatConfigDataListener);
    }

    protected class OnSelectedSourceListener
            implements EventListener {

        @Override
        public void processEvent(Event event) {
            Source source = (Source) event.properties.get(Event.SOURCE);
            // A missing source keeps the previous one, which may then name the next video.
            if (source != null) {
                currentSource = source;
            }
        }

    }

    protected class OnDidSetVideoListener
            implements EventListener {

        @Override
        public void processEvent(Event event) {
            Video newVideo = (Video) event.properties.get(Event.VIDEO);
            Log.v(TAG, "OnDidSetVideoListener. " + newVideo);

            //Check whether this is the initial load, a new video or the same one
            if (newVideo == null) {
                Log.e(TAG, "got a null Video on DID_SET_VIDEO, cannot track with Omniture");
                return;
            }

            // Only a different video closes the open session. Setting the same video again falls
            // through to openVideo, which logs a state error and leaves tracking as it is.
            if (state != TrackingState.CLOSED && currentVideo != null && !newVideo.equals(currentVideo)) {
                closeCurrentVideo();
            }

            openVideo(newVideo);
        }
    }

    protected class OnPlayListener
            implements EventListener {

        @Override
        public void processEvent(Event event) {
            // The playhead arrives in milliseconds and integer division truncates, so 12999 ms
            // becomes 12 s.
            Integer positionInSeconds = event.getIntegerProperty(Event.PLAYHEAD_POSITION) / 1000;
            // After completion has closed the session, replaying the same video reopens it before
            // the play is tracked.
            if (state.equals(TrackingState.CLOSED) && currentVideo != null) {
                openVideo(currentVideo);
            }
            play(positionInSeconds);
        }
    }

    protected class OnPauseListener
            implements EventListener {

        @Override
        public void processEvent(Event event) {
            Integer positionInSeconds = event.getIntegerProperty(Event.PLAYHEAD_POSITION) / 1000;
            // Ignored by stopPlayback unless tracking is PLAYING.
            stopPlayback(positionInSeconds);
        }
    }

    protected class OnDidSeekToListener
            implements EventListener {

        @Override
        public void processEvent(Event event) {
            Log.d(TAG, "Tracking Seek Event: state=" + state + " previous position=" + currentPlaybackPosition);

            // Seeks only matter while playing. From a paused state the next play already reports
            // the new position.
            if (state == TrackingState.PLAYING) {
                //Close out the previous segment
                if (currentPlaybackPosition >= 0) {
                    // The mid-seek stop and play send events but leave the state at PLAYING, and
                    // they skip the media name check.
                    stopPlayback(currentPlaybackPosition, true);
                }

                //Restart the new segment
                Integer positionInSeconds = (Integer)event.properties.get(Event.SEEK_POSITION) / 1000;
                // The -1 written by closeCurrentVideo means no progress was seen, so no segment is
                // closed.
                if (positionInSeconds != null && positionInSeconds >= 0) {
                    play(positionInSeconds,true);
                }

                Log.d(TAG, "End Tracking Seek Event: state=" + state + " currentPlaybackPosition=" + currentPlaybackPosition + " seekToPosition=" + positionInSeconds);
            }
        }
    }

    protected class OnProgressListener
            implements EventListener {

        @Override
        public void processEvent(Event event) {
            //Only record the current playhead position, so the seek listener can close out
            //the previous segment.
            Integer positionInSeconds = event.getIntegerProperty(Event.PLAYHEAD_POSITION) / 1000;

            // Only non-negative positions are kept, so -1 stays the marker for no recorded
            // position.
            if (positionInSeconds != null && positionInSeconds >= 0) {
                currentPlaybackPosition = positionInSeconds;
            }
        }
    }

    protected class OnVideoCompletedListener
            implements EventListener {

        @Override
        public void processEvent(Event event) {
            if (state == TrackingState.PLAYING) {
                // The stop is reported at the Video's full duration, not at the last progress
                // position. 95000 ms gives 95 s.
                Integer positionInSeconds = currentVideo.getDuration() / 1000;
                stopPlayback(positionInSeconds);
            }
            // Runs even when not playing. It is a no-op if already closed.
            closeCurrentVideo();
        }
    }

    protected class OnCollectLifeCycleDataListener
            implements EventListener {
        @Override
        public void processEvent(Event event) {
            // Lifecycle collection is app-wide through Config's static methods, not tied to this
            // player.
            Config.collectLifecycleData();
        }
    }

    protected class OnPauseCollectLifeCycleDataListener
            implements EventListener {
        @Override
        public void processEvent(Event event) {
            Config.pauseCollectingLifecycleData();
        }
    }

    protected class OnSetHeartbeatConfigDataListener
            implements EventListener {

        @Override
        public void processEvent(Event event) {
            // Without heartbeat the event is ignored. With it, all seven properties must be
            // present, and the debug flag must be a Boolean.
            if(useHeartbeat) {
                String heartbeatTrackingServer = event.properties.get(HEARTBEAT_TRACKING_SERVER).toString();
                String heartbeatJobId = event.properties.get(HEARTBEAT_JOB_ID).toString();
                String heartbeatPublisher = event.properties.get(HEARTBEAT_PUBLISHER).toString();
                String heartbeatOVP = event.properties.get(HEARTBEAT_OVP).toString();
                String heartbeatSDK = event.properties.get(HEARTBEAT_SDK).toString();
                String heartbeatChannel = event.properties.get(HEARTBEAT_CHANNEL).toString();
                boolean heartbeatDebugLogging = (Boolean) event.properties.get(HEARTBEAT_DEBUG_LOGGING);

                ConfigData configData = new ConfigData(heartbeatTrackingServer, heartbeatJobId, heartbeatPublisher);
                configData.ovp = heartbeatOVP;
                configData.sdk = heartbeatSDK;
                configData.channel = heartbeatChannel;
                configData.debugLogging = heartbeatDebugLogging;
                videoHeartbeat.configure(configData);
            }
        }
    }

    // Builds the media name and opens a tracking session. It only opens from CLOSED, with a name
    // and a known duration.
    protected void openVideo(Video v) {
        //Remember most recent Video
        currentVideo = v;
        // The name uses the source selected so far. A later source change does not rename an open
        // session.
        currentMediaName = mediaNameFactory.build(currentVideo, currentSource);

        //Get the duration of the video, returning -1 if not
        //found, but placing in seconds instead of milliseconds
        Integer durationInMs = currentVideo.getIntegerProperty(Video.Fields.DURATION);
        // 90500 ms becomes 90 s. A missing duration gives -1, which blocks opening.
        int duration = (durationInMs != null) ? durationInMs / 1000 : -1;

        Log.v(TAG, "openVideo(). TrackingState=" + state
                + ", currentMediaName=" + currentMediaName
                + ", duration=" + duration
                + ", video=" + v);
        // The state becomes OPEN without waiting for Media.open's callback, so a play can follow
        // at once.
        if (state == TrackingState.CLOSED && currentMediaName != null && duration != -1) {
            Log.d(TAG, "Opening Omniture session: state=" + state + " name=" + currentMediaName + " duration=" + duration + " player=" + playerName);

            if (useHeartbeat) {
                videoHeartbeat.trackVideoLoad();
                state = TrackingState.OPEN;
            } else {
                MediaSettings mediaSettings = Media.settingsWith(currentMediaName,
                        duration, playerName, playerId);
                Media.open(mediaSettings, new Media.MediaCallback() {
                    @Override
                    public void call(Object object) {
                        //Nothing to do once the session is opened.
                    }
                });

                state = TrackingState.OPEN;
            }
        } else if (state != TrackingState.CLOSED) {
            Log.e(TAG, "could not open Omniture session as incorrect state encountered: state=" + state);
        } else {
            Log.e(TAG, "could not open Omniture session as the Video was missing some required fields: name=" + currentMediaName + " duration=" + duration);
        }
    }

    // Normal play from OPEN or STOPPED, which moves the state to PLAYING.
    protected void play(Integer positionInSeconds) {
        play(positionInSeconds,false);
    }

    // Plays from OPEN or STOPPED with a known name, or any play that is part of a seek. A null
    // position is always ignored.
    protected void play(Integer positionInSeconds, boolean allowMidSeekPlay) {
        Log.v(TAG, "play(). TrackingState=" + state
                + ", currentMediaName=" + currentMediaName
                + ", position=" + positionInSeconds);
        //We can start tracking a new play event either from the open or stop state, but
        //must be sure we have the media name to do so.  The allowMidSeekPlay attribute
        //prevents us from setting the state on a play triggered by a seek.
        if (((state == TrackingState.OPEN || state == TrackingState.STOPPED) && currentMediaName != null ||
                allowMidSeekPlay) && positionInSeconds != null) {
            Log.d(TAG, "Tracking play: state=" + state + " name=" + currentMediaName + " offset=" + positionInSeconds);

            if (useHeartbeat) {
                videoHeartbeat.trackPlay();
            } else {
                Media.play(currentMediaName, positionInSeconds);
            }

            //Handle seek related playback when we do not want to set the state back to playing
            if (!allowMidSeekPlay) {
                state = TrackingState.PLAYING;
            }
        }
    }

    // Normal stop from PLAYING, which moves the state to STOPPED.
    protected void stopPlayback(Integer positionInSeconds) {
        stopPlayback(positionInSeconds,false);
    }

    // Stops from PLAYING with a known name, or any stop that is part of a seek. A null position is
    // always ignored.
    protected void stopPlayback(Integer positionInSeconds,boolean allowMidSeekStop) {
        Log.v(TAG, "stopPlayback(). TrackingState=" + state
                + ", currentMediaName=" + currentMediaName
                + ", position=" + positionInSeconds);
        //We can start tracking a new stop event either from the playing state, but
        //must be sure we have the media name to do so.  The allowMidSeekStop attribute
        //prevents us from setting the state if this is just a stop call as part of
        //a seek event.
        if ((state == TrackingState.PLAYING && currentMediaName != null ||
                allowMidSeekStop) && positionInSeconds != null) {
            Log.d(TAG, "Tracking stop event: state=" + state + " name=" + currentMediaName + " offset=" + positionInSeconds);

            if (useHeartbeat) {
                videoHeartbeat.trackPause();
            } else {
                Media.stop(currentMediaName, positionInSeconds);
            }

            //Handle seek related stop events when we do not want to set the state back to stopped
            if (!allowMidSeekStop) {
                state = TrackingState.STOPPED;
            }
        }
    }

    // Sends at most one close per session, because a second call finds the state CLOSED.
    protected void closeCurrentVideo() {
        Log.v(TAG, "closeCurrentVideo(). TrackingState=" + state
                + ", currentMediaName=" + currentMediaName);
        //Close out the current Omniture session.
        if (state != TrackingState.CLOSED && currentMediaName != null) {
            Log.d(TAG, "Closing Omniture session: state=" + state + " name=" + currentMediaName);

            if (useHeartbeat) {
                videoHeartbeat.trackComplete();
            } else {
                Media.close(currentMediaName);
            }

            state = TrackingState.CLOSED;
            // Clearing the position stops a later seek from closing a segment at the previous
            // video's playhead.
            currentPlaybackPosition = -1;
        }
    }

    protected TrackingState getState() {
        return state;
    }

    /**
     * Factory definition for generating names for video or ads, given specific properties of
     * them from a BrightCove Video Cloud.
     */
    public interface MediaNameFactory {
        /**
         * Build a name from a Video, which can be used with Omniture to identify a piece of media.
         *
         * @param video of which a name is being generated for
         * @return the name that represents the argument, Video
         */
        String build(Video video);

        /**
         * Build a name from a Video and Source, which can be used with Omniture to identify a
         * piece of media.
         *
         * @param video of which a name is being generated for
         * @param source used to generate a name, in the event that the video does not provide required values
         * @return the name that represents the argument, Video
         */
        String build(Video video, Source source);
    }

    /**
     * Provides some acceptable default rules for building names of media for Omniture to
     * measure.
     */
    public static class DefaultMediaNameFactory
            implements MediaNameFactory {
        /**
         * Lets log lines from this factory be told apart from the component's own.
         */
        public static final String TAG = DefaultMediaNameFactory.class.getSimpleName();

        /**
         * Every video without an ID or source URL shares this one name.
         */
        public static final String DEFAULT_MEDIA_NAME = "--video name unknown--";

        @Override
        public String build(Video video) {
            return build(video, null);
        }

        /**
         * Build a name from a Video, which can be used with Omniture Media to identify a piece of media.
         *
         * @param video of which a name is being generated for
         * @param source used when the video has no ID
         * @return the name that represents the argument, Video
         */
        @Override
        public String build(Video video, Source source) {
            if (video == null) {
                Log.w(TAG, "got null Video, using default media name");
                return DEFAULT_MEDIA_NAME;
            }

            //By default, just build a name from the video ID
            Map<String,Object> properties = video.getProperties();
            video.getSourceCollections();

            //If there are custom properties, and an ID, just use that
            if (properties != null && properties.size() > 0) {
                // A video ID takes precedence over the source URL. An empty property map skips
                // straight to the source.
                Object id = properties.get(Video.Fields.ID);
                if (id != null) {
                    return id.toString();
                }
            }

            //See if we can use the source, provided one was handed in
            if (source != null && source.getUrl() != null) {
                return source.getUrl();
            }

            //Finally fall back on no Video ID or asset URL
            return DEFAULT_MEDIA_NAME;
        }
    }

    // Package-private, and set only in initializeListeners.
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

}
