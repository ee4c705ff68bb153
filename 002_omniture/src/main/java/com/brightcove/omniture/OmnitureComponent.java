package com.brightcove.omniture;

import android.content.Context;
import android.util.Log;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Component;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>This component tracks video playback events of the Brightcove Player SDK with Omniture
 * media measurement.</p>
 *
 * <p>The component will ensure that the session is open during playback, closed when playback is finished,
 * and that all other events are sent in between.</p>
 *
 * <p>Example:</p>
 * <pre>
 *     private String reportSuiteId = "reportSuiteID";
 *     private String trackingServer = "trackingServer";
 *
 *     // add OmnitureComponent
 *     new OmnitureComponent(eventEmitter, this, this.reportSuiteId, this.trackingServer, null);
 * </pre>
 * <p>See {@link OmnitureComponent#OmnitureComponent(com.brightcove.player.event.EventEmitter, android.content.Context, String, String, String)}.</p>
 */
@Emits(events = {"registerPlugin" })
@ListensFor(events = {
        "didSelectSource",
        "didSetVideo",
        "didPlay",
        "didPause",
        "didSeekTo",
        "progress",
        "completed",
})
public class OmnitureComponent extends AbstractComponent implements Component {

    // Session lifecycle: CLOSED goes to OPEN on open(), then OPEN or STOPPED goes to PLAYING on
    // play(), PLAYING goes to STOPPED on stop(), and any non-CLOSED state goes back to CLOSED on
    // close(). Calls made with ignoreState never change the state.
    public static enum TrackingState {
        CLOSED,
        OPEN,
        PLAYING,
        STOPPED
    }

    // log tag
    public static final String TAG = OmnitureComponent.class.getSimpleName();

    // component info
    public static final String DEFAULT_PLAYER_NAME = "Default Player";

    // Omniture config
    private String reportSuiteId;
    private String trackingServer;
    private String playerName;
    private MediaNameFactory mediaNameFactory;

    // state
    private Video currentVideo;
    private String currentMediaName;
    private Source currentSource;
    private TrackingState state;

    // The last playhead position in whole seconds reported by a progress event. -1 means no
    // progress has been seen since the component was built or the last session was closed.
    private int currentPlaybackPosition = -1;

    // Omniture tracking libraries
    private ADMS_Measurement measurement;
    private ADMS_MediaMeasurement mediaMeasurement;

    // EventListeners
    OnSelectedSourceListener onSelectedSourceListener;
    OnDidSetVideoListener onDidSetVideoListener;
    OnPlayListener onPlayListener;
    OnPauseListener onPauseListener;
    OnProgressListener onProgressListener;
    OnDidSeekToListener onDidSeekToListener;
    OnVideoCompletedListener onVideoCompletedListener;

    // constructors

    /**
     * The OmnitureComponent constructor.
     *
     * @param eventEmitter This event emitter gets events from the appropriate MediaController
     * @param context The Activity context
     * @param reportSuiteId the Omniture report suite ID
     * @param trackingServer the Omniture tracking server host name
     * @param playerName (optional) the playerName to use (null defaults to "Default Player")
     */
    public OmnitureComponent(EventEmitter eventEmitter, Context context, String reportSuiteId, String trackingServer, String playerName) {
        super(eventEmitter, OmnitureComponent.class);

        if (BuildConfig.DEBUG) Log.d(TAG, "Initializing OmnitureComponent");

        if (context == null) {
            throw new IllegalArgumentException("a valid Context is required for Omniture");
        }

        // A whitespace-only ID is rejected like null. The check only trims for testing; the
        // untrimmed value is stored.
        if (reportSuiteId == null || reportSuiteId.trim().length() == 0) {
            throw new IllegalArgumentException("must provide a valid report suite ID");
        }

        if (trackingServer == null || trackingServer.trim().length() == 0) {
            throw new IllegalArgumentException("must provide a valid tracking server");
        }

        // state
        this.state = TrackingState.CLOSED;

        // Omniture config
        this.reportSuiteId = reportSuiteId;
        this.trackingServer = trackingServer;
        // Only null falls back to the default; an empty string is kept as given.
        this.playerName = playerName == null ? DEFAULT_PLAYER_NAME : playerName;
        this.mediaNameFactory = new DefaultMediaNameFactory();

        // create ADMS / Omniture tracking libraries
        this.measurement = ADMS_Measurement.sharedInstance(context);
        // The measurement instance comes from sharedInstance, so this configuration applies to
        // that shared instance. setMeasurement repeats it for any replacement.
        this.measurement.configureMeasurement(reportSuiteId, trackingServer);
        this.mediaMeasurement = ADMS_MediaMeasurement.sharedInstance();

        initializeListeners();

        // Register component with appropriate MediaController
        Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("pluginName", "omniture");
        // Emitted after the listeners are added, so events that follow registration are already
        // tracked.
        eventEmitter.emit("registerPlugin", eventProperties);
    }

    // getters & setters

    /**
     * Getter for the Omniture playerName.
     * @return the playerName
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * Use to set your own MediaNameFactory.
     * @param mediaNameFactory the MediaNameFactory used to build mediaNames
     */
    public void setMediaNameFactory(MediaNameFactory mediaNameFactory) {
        // A null factory is refused so that openVideo can always call build without a check.
        if (mediaNameFactory == null) {
            throw new IllegalArgumentException("must provide a valid MediaNameFactory");
        }
        this.mediaNameFactory = mediaNameFactory;
    }

    /**
     * Getter for the Omniture measurement class.
     * @return the measurement
     */
    public ADMS_Measurement getMeasurement() {
        return this.measurement;
    }

    /**
     * Setter for the Omniture measurement class; the instance is configured with the
     * report suite ID and tracking server.
     * @param measurement the ADMS_Measurement instance to use
     */
    public void setMeasurement(ADMS_Measurement measurement) {
        if (measurement == null) {
            throw new IllegalArgumentException("must provide a valid ADMS_Measurement instance");
        }
        this.measurement = measurement;
        this.measurement.configureMeasurement(reportSuiteId, trackingServer);
    }

    /**
     * Getter for the Omniture mediaMeasurement class.
     * @return the mediaMeasurement
     */
    public ADMS_MediaMeasurement getMediaMeasurement() {
        return this.mediaMeasurement;
    }

    /**
     * Setter for the Omniture mediaMeasurement class.
     * @param mediaMeasurement the ADMS_MediaMeasurement instance to use
     */
    public void setMediaMeasurement(ADMS_MediaMeasurement mediaMeasurement) {
        if (mediaMeasurement == null) {
            throw new IllegalArgumentException("must provide a valid ADMS_MediaMeasurement instance");
        }
        this.mediaMeasurement = mediaMeasurement;
    }

    // OmnitureComponent listeners

    protected void initializeListeners() {
        // Instantiate listeners
        onSelectedSourceListener = new OnSelectedSourceListener();
        onDidSetVideoListener = new OnDidSetVideoListener();
        onPlayListener = new OnPlayListener();
        onPauseListener = new OnPauseListener();
        onDidSeekToListener = new OnDidSeekToListener();
        onProgressListener = new OnProgressListener();
        onVideoCompletedListener = new OnVideoCompletedListener();

        // Add listeners to Event Emitter
        this.addListener("didSelectSource", onSelectedSourceListener);
        this.addListener("didSetVideo", onDidSetVideoListener);
        this.addListener("didPlay", onPlayListener);
        this.addListener("didPause", onPauseListener);
        this.addListener("didSeekTo", onDidSeekToListener);
        this.addListener("progress", onProgressListener);
        this.addListener("completed", onVideoCompletedListener);
    }

    protected class OnSelectedSourceListener implements EventListener {
        @Override
        public void processEvent(Event e) {
            // A missing source leaves the previous one in place. The source only affects media
            // names built in later openVideo calls.
            Source source = (Source) e.properties.get("source");
            if (source != null) {
                currentSource = source;
            }
        }
    }

    protected class OnDidSetVideoListener implements EventListener {
        @Override
        public void processEvent(Event e) {
            Video video = (Video) e.properties.get("video");

            if (BuildConfig.DEBUG) Log.v(TAG, "OnDidSetVideoListener. " + (video == null ? "null" : video));

            if (video == null) {
                Log.e(TAG, "got a null Video on DID_SET_VIDEO, cannot track with Omniture");
            } else {
                // A different video while a session is open closes the old session first.
                // Otherwise openVideo would find a non-CLOSED state and refuse to open the new
                // one. The same video again only refreshes the fields and logs the state error.
                if (state != TrackingState.CLOSED && currentVideo != null && !video.equals(currentVideo)) {
                    // if we already have a currentVideo and get a different video, we close the currentVideo session
                    closeCurrentVideo();
                    // and continue to call openVideo
                }

                openVideo(video);
            }
        }
    }

    protected class OnPlayListener implements EventListener {
        @Override
        public void processEvent(Event e) {
            // convert playhead position to seconds
            Integer position = e.getIntegerProperty("playheadPosition") / 1000;

            // just in case we missed the DID_SET_VIDEO event we'll ensure the session is open
            if (state.equals(TrackingState.CLOSED) && currentVideo != null) {
                // Only reopens when a video was set earlier. With no video, play() finds no OPEN
                // session and sends nothing.
                openVideo(currentVideo);
            }

            // start play
            play(position);
        }
    }

    protected class OnPauseListener implements EventListener {
        @Override
        public void processEvent(Event e) {
            // convert playhead position to seconds
            Integer position = e.getIntegerProperty("playheadPosition") / 1000;
            stopPlayback(position);
        }
    }

    protected class OnDidSeekToListener implements EventListener {
        @Override
        public void processEvent(Event e) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Tracking Seek Event: "
                    + "state=" + state
                    + " previous position=" + currentPlaybackPosition);

            // only stop playback if we were recently playing something
            if (state == TrackingState.PLAYING) {
                // stop the current play session
                if (currentPlaybackPosition >= 0) {
                    // A seek is reported as a stop at the last progress position, then a play at
                    // the target. For example, progress at 42000 ms and a seek to 90500 ms give
                    // stop(42) and play(90). Both calls pass ignoreState, so the state stays
                    // PLAYING throughout.
                    stopPlayback(currentPlaybackPosition, true);
                }

                // convert seek to position to seconds
                Integer position = ((Integer)e.properties.get("seekPosition")) / 1000;

                // play position seeked to
                if (position != null && position >= 0) {
                    play(position, true);
                }

                if (BuildConfig.DEBUG) Log.d(TAG, "End Tracking Seek Event: "
                        + "state=" + state
                        + " currentPlaybackPosition=" + currentPlaybackPosition
                        + " seekToPosition=" + position);
            }
        }
    }

    protected class OnProgressListener implements EventListener {
        @Override
        public void processEvent(Event e) {
            // convert playhead position to seconds
            Integer position = e.getIntegerProperty("playheadPosition") / 1000;

            // Negative positions are ignored and the last good position is kept.
            if (position != null && position >= 0) {
                currentPlaybackPosition = position;
            }
        }
    }

    protected class OnVideoCompletedListener implements EventListener {
        @Override
        public void processEvent(Event e) {
            // Sends a stop only if playback was being tracked. It stops at the full duration
            // rather than the last progress, for example 125400 ms gives stop(125).
            if (state == TrackingState.PLAYING) {
                // convert duration to seconds
                Integer duration = currentVideo.getDuration() / 1000;

                stopPlayback(duration);
            }

            // Always attempted; closeCurrentVideo does nothing when the session is already CLOSED.
            closeCurrentVideo();
        }
    }

    // Omniture session control methods

    protected void openVideo(Video video) {
        // currentVideo and currentMediaName are replaced before the state check, so they change
        // even when no session can be opened.
        currentVideo = video;
        currentMediaName = mediaNameFactory.build(currentVideo, currentSource);

        Integer durationInMs = currentVideo.getIntegerProperty("duration");
        // -1 marks an unknown duration and blocks opening. A duration under 1000 ms becomes 0 and
        // still opens.
        int duration = -1;
        if (durationInMs != null) {
            // convert duration to seconds
            duration = durationInMs / 1000;
        }

        if (BuildConfig.DEBUG) Log.v(TAG, "openVideo(). "
            + "TrackingState=" + state
            + ", currentMediaName=" + (currentMediaName == null ? "null" : currentMediaName)
            + ", duration=" + duration
            + ", video=" + video);

        // Opens only from CLOSED, so repeated calls for one session send a single open().
        if (state == TrackingState.CLOSED && currentMediaName != null && duration != -1) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Opening Omniture session: "
                    + "state=" + state
                    + " name=" + currentMediaName
                    + " duration=" + duration
                    + " player=" + playerName);

            // call the ADMS_MediaMeasurement.open() method to begin the Omniture session
            mediaMeasurement.open(currentMediaName, duration, playerName);

            state = TrackingState.OPEN;
        } else {
            if (state != TrackingState.CLOSED) {
                Log.e(TAG, "could not open Omniture session as incorrect state encountered: "
                        + "state=" + state);
            } else {
                Log.e(TAG, "could not open Omniture session as the Video was missing some required fields: "
                        + "name=" + currentMediaName
                        + " duration=" + duration);
            }
        }
    }

    protected void play(Integer position) {
        play(position, false);
    }

    protected void play(Integer position, boolean ignoreState) {
        if (BuildConfig.DEBUG) Log.v(TAG, "play(). "
            + "TrackingState=" + state
            + ", currentMediaName=" + (currentMediaName == null ? "null" : currentMediaName)
            + ", position=" + position);

        // Play is only tracked from OPEN or STOPPED, so a second didPlay while PLAYING sends
        // nothing.
        boolean startPlayCondition = (state == TrackingState.OPEN || state == TrackingState.STOPPED) && currentMediaName != null;

        if ((ignoreState || startPlayCondition) && position != null) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Tracking play: "
                    + "state=" + state
                    + " name=" + currentMediaName
                    + " offset=" + position);

            // call the ADMS_MediaMeasurement.play() method to indicate video has started
            mediaMeasurement.play(currentMediaName, position.doubleValue());

            // With ignoreState the call is reported but the state is kept. Seeks rely on this to
            // stay in PLAYING.
            if (!ignoreState) {
                state = TrackingState.PLAYING;
            }
        }
    }

    protected void stopPlayback(Integer position) {
        stopPlayback(position, false);
    }

    protected void stopPlayback(Integer position, boolean ignoreState) {
        if (BuildConfig.DEBUG) Log.v(TAG, "stopPlayback(). "
            + "TrackingState=" + state
            + ", currentMediaName=" + (currentMediaName == null ? "null" : currentMediaName)
            + ", position=" + position);

        // A stop is only tracked from PLAYING, so pauses outside a playing session send nothing.
        boolean stopPlayCondition = state == TrackingState.PLAYING && currentMediaName != null;

        if ((ignoreState || stopPlayCondition) && position != null) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Tracking stop event: "
                    + "state=" + state
                    + " name=" + currentMediaName
                    + " offset=" + position);

            // call the ADMS_MediaMeasurement.stop() method to indicate video has stopped
            mediaMeasurement.stop(currentMediaName, position.doubleValue());

            if (!ignoreState) {
                state = TrackingState.STOPPED;
            }
        }
    }

    protected void closeCurrentVideo() {
        if (BuildConfig.DEBUG) Log.v(TAG, "closeCurrentVideo(). "
            + "TrackingState=" + state
            + ", currentMediaName=" + (currentMediaName == null ? "null" : currentMediaName));

        // Closing needs an open session and a media name. Repeated calls are no-ops.
        if (state != TrackingState.CLOSED && currentMediaName != null) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Closing Omniture session: "
                    + "state=" + state
                    + " name=" + currentMediaName);

            // call the ADMS_MediaMeasurement.close() method to close the Omniture session
            mediaMeasurement.close(currentMediaName);
            state = TrackingState.CLOSED;

            // Reset so that a seek in the next session cannot send a stop at a position from the
            // previous video.
            currentPlaybackPosition = -1;
        }
    }

    // interfaces & default implementations

    /**
     * Use to specialize or augment the default naming scheme for Omniture media tracking.
     */
    public static interface MediaNameFactory {
        /**
         * Use to build the mediaName from the given Video
         * @param video valid Video object to construct a name from
         * @return the constructed mediaName
         */
        public String build(Video video);

        /**
         * Use to build the mediaName from the given Video
         * @param video valid Video object to construct a name from
         * @param source may be null or the Source currently being played
         * @return the constructed mediaName
         */
        public String build(Video video, Source source);
    }

    /**
     * The default MediaNameFactory implementation used to build the string passed to
     * Omniture for identifying each &quot;piece&quot; of media.
     */
    public static class DefaultMediaNameFactory implements MediaNameFactory {

        public static final String TAG = DefaultMediaNameFactory.class.getSimpleName();

        public static final String DEFAULT_MEDIA_NAME = "--video name unknown--";

        @Override
        public String build(Video video) {
            return build(video, null);
        }

        @Override
        public String build(Video video, Source source) {
            // The name is chosen in this order: the video's "id" property, then the source URL,
            // then DEFAULT_MEDIA_NAME. The result is never null.
            String mediaName = null;

            if (video != null) {
                Map<String, Object> videoProps = video.getProperties();
                video.getSourceCollections();

                // An empty property map is treated the same as a missing id.
                if (videoProps != null && videoProps.size() > 0) {
                    Object id = videoProps.get("id");
                    if (id != null) {
                        mediaName = id.toString();
                    }
                }

                // The URL is used only when no id was found and a source was given.
                if (mediaName == null && source != null) {
                    if (source.getUrl() != null) {
                        mediaName = source.getUrl();
                    }
                }

                if (mediaName == null) {
                    // fall-through to default
                    mediaName = DEFAULT_MEDIA_NAME;
                }
            } else {
                // A null video still yields a usable name, so an open session is not blocked by
                // the name check.
                Log.w(TAG, "got null Video, using default media name");
                mediaName = DEFAULT_MEDIA_NAME;
            }
            return mediaName;
        }
    }
}
