package com.obberia.gudanglaguqosidah;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist for the audio screens. A screen binds to it, gives it its
 * playlist and commands it with intents (play, pause, stop, skip, rewind); the service tells the
 * screens about its state, position, now-playing text and errors through broadcasts. It holds the
 * audio focus and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    static final String ACTION_URL = "com.obberia.gudanglaguqosidah.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.obberia.gudanglaguqosidah.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.obberia.gudanglaguqosidah.audio.action.PLAY_IF_PAUSED";
    static final String EXTRA_TRACK_INDEX = "com.obberia.gudanglaguqosidah.extra.TRACK_INDEX";

    static final String BROADCAST_STATE_CHANGED = "com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.obberia.gudanglaguqosidah.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obberia.gudanglaguqosidah.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.obberia.gudanglaguqosidah.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.obberia.gudanglaguqosidah.broadcast.ERROR";
    static final String EXTRA_STATE = "com.obberia.gudanglaguqosidah.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.obberia.gudanglaguqosidah.extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = "com.obberia.gudanglaguqosidah.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.obberia.gudanglaguqosidah.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.obberia.gudanglaguqosidah.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.obberia.gudanglaguqosidah.extra.ERROR_MESSAGE";

    // Volume while another app may play over us at a lower volume
    private static final float DUCK_VOLUME = 0.1f;

    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * What can be done with the track being played.
     */
    static class PlaybackController {
        enum Capability {
            SEEK_TO
        }

        private final AudioService service;

        PlaybackController(AudioService service) {
            this.service = service;
        }

        /**
         * currentItem is never null in Playing or Paused: playTrack sets it before any state
         * change, and stop() clears it only when setting Stopped.
         */
        boolean supports(Capability capability) {
            // A prepared track can be seeked, unless it is a live stream
            return capability == Capability.SEEK_TO
                    && (service.state == PlayerState.Playing || service.state == PlayerState.Paused)
                    && !service.currentItem.type.isLiveStream();
        }

        void seekTo(int msec) {
            // Callers check supports(SEEK_TO) first, so the player is prepared and the track is
            // not a live stream.
            service.mediaPlayer.seekTo(msec);
        }
    }

    /**
     * Requests and gives up the audio focus, and follows its changes.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * This is initialised when the helper is built in onCreate, once the service has its
         * context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any other change, permanent or transient loss, means no focus and no ducking.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                audioFocus = AudioFocus.NoFocusCanDuck;
            } else {
                audioFocus = AudioFocus.NoFocusNoDuck;
            }
            // Only a playing track reacts. A paused track stays paused when focus returns, and
            // regaining focus only restores the volume. pause(false) keeps the focus listener
            // registered, so a later gain is still reported.
            if (state == PlayerState.Playing) {
                if (audioFocus == AudioFocus.NoFocusNoDuck) {
                    pause(false);
                } else {
                    setVolume();
                }
            }
        }
    }

    PlayerState state = PlayerState.Stopped;
    PlaybackController playbackController;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;

    /** Where the next prepared track starts (ms), unless its saved position is used */
    int startPosition;
    private boolean useSavedPosition;
    // Where a track was last left off, as onProgress recorded it
    private String savedUrl;
    private int savedPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Overridable methods supply these actions, so a subclass can answer to its own action
            // strings.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not restart a killed service with a null intent; the null check still
        // guards any delivery.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before the focus is given up.
        releasePlayer();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    /** 0 for the audio screens' player; sent as the PLAYER_TYPE of each state broadcast */
    int getPlaybackMode() {
        return 0;
    }

    int getNotificationId() {
        return 1;
    }

    public String getPlayAction() {
        return "com.obberia.gudanglaguqosidah.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.obberia.gudanglaguqosidah.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.obberia.gudanglaguqosidah.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.obberia.gudanglaguqosidah.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.obberia.gudanglaguqosidah.audio.action.REWIND";
    }

    /**
     * Plays the track TRACK_INDEX of the playlist (its current track if the intent names none).
     * The track already in the player goes on where it is.
     */
    void play(Intent intent) {
        if (playlist != null) {
            // With no TRACK_INDEX extra, the playlist's current track is used.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The same track is resumed rather than reloaded. While it is Preparing nothing is
                // done, since onPrepared starts it anyway.
                if (state != PlayerState.Stopped && AudioItem.sameTrack(item, currentItem)) {
                    if (state != PlayerState.Preparing) {
                        requestAudioFocus();
                        startPlayback();
                        setState(PlayerState.Playing);
                        onResume();
                    }
                } else {
                    // The index is set before loading, so the playlist points at the track being
                    // loaded.
                    playlist.setCurrentIndex(index);
                    playTrack(item);
                }
            }
        }
    }

    /**
     * @param abandonFocus also give up the audio focus, as a pause asked for by the user does
     */
    void pause(boolean abandonFocus) {
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            // The position is saved before the state changes, for a later play with the saved
            // position.
            onProgress(currentItem.url, mediaPlayer.getCurrentPosition());
            setState(PlayerState.Paused);
            // The notification stays, but the service may now be stopped by the system
            stopForeground(false);
            if (abandonFocus) {
                giveUpAudioFocus();
            }
        }
    }

    /**
     * Pauses for a moment (say while an ad shows), keeping the audio focus.
     */
    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            // This goes through play(), so a TRACK_INDEX naming another track loads that track
            // instead of resuming.
            play(intent);
        }
    }

    /** Plays the next track in the playlist's playback order */
    void skip() {
        // next() gives false when no track follows. Then playback goes on unchanged, unlike
        // onPlaybackFinished, which stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrentTrack();
        }
    }

    /** Plays the previous track in the playlist's playback order */
    void rewind() {
        if (playlist != null) {
            // Whatever previous() does, the playlist's current track is loaded again.
            playlist.previous();
            playCurrentTrack();
        }
    }

    void stop() {
        // Only a prepared track has a position to save.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            onProgress(currentItem.url, mediaPlayer.getCurrentPosition());
        }
        releasePlayer();
        currentItem = null;
        giveUpAudioFocus();
        stopForeground(true);
        // currentItem is already null here, so this broadcast carries a null CURRENT_ITEM.
        setState(PlayerState.Stopped);
        onStop();
    }

    /**
     * Plays the URL in the intent's data on its own: the service leaves its playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // The playlist is dropped first. setState then no longer writes into it, and the
        // notification gets no tap action.
        playlist = null;
        // The title is the URL's last path segment: a path "/a/song.mp3" gives "song.mp3".
        playTrack(new AudioItem(url, intent.getData().getLastPathSegment(), "", AudioItem.TrackType.REMOTE_FILE));
    }

    void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the player state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlaybackMode());
        // This is null after stop().
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * The text the screens show for the current track: its title, and its artist when known.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.artist != null && currentItem.artist.length() > 0) {
            // For example, title "Track 1" and artist "Artist" give "Track 1 - Artist".
            return currentItem.title + " - " + currentItem.artist;
        }
        return currentItem.title;
    }

    /**
     * Shows the notification of the service playing in the foreground; tapping it opens the
     * screen that owns the playlist.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null) {
            // The playlist's name is used as the class name of the screen to open.
            Intent intent = new Intent().setClassName(this, playlist.name);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updated to the
            // latest intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // The same id each time, so the notification is replaced, not added.
        startForeground(getNotificationId(), notification);
    }

    /**
     * Starts (or goes on with) the prepared track, at the volume the audio focus allows.
     */
    void startPlayback() {
        setVolume();
        // start() is skipped when the player is already playing, as after a focus change.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * The track in the player is ready: it starts where it was left off or at startPosition.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The saved position is used only for the same URL. For example, a track paused at 90000
        // ms resumes at 90000 when useSavedPosition is on; any other URL starts at startPosition.
        int position = useSavedPosition && currentItem.url.equals(savedUrl) ? savedPosition : startPosition;
        // A live stream cannot be seeked, and position 0 needs no seek.
        if (position > 0 && !currentItem.type.isLiveStream()) {
            mediaPlayer.seekTo(position);
        }
        // Playing is broadcast before start() is called on the player.
        setState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackFinished();
    }

    /**
     * The track has played to its end: the playlist's repeat mode and playback order give the
     * one that follows; after the last track without repeat, playback stops.
     */
    void onPlaybackFinished() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackError();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        onSeekComplete();
    }

    /**
     * Records where the track url was left off, for a later play with the saved position.
     */
    protected void onProgress(String url, long millis) {
        savedUrl = url;
        savedPosition = (int) millis;
    }

    /** Tells the screens the position after a seek */
    protected void onSeekComplete() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // This is -1 when no track is prepared.
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcast(intent);
    }

    /** Playback went on after a pause: the notification shows it again */
    protected void onResume() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /** Nothing plays any more: the service is done unless a screen is bound to it */
    protected void onStop() {
        stopSelf();
    }

    /** Tells the screens about the new track */
    protected void onTrackChanged(String newTrack) {
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, newTrack);
        broadcast(intent);
    }

    /** The track is loading: the notification shows it */
    protected void onBuffering() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_loading) + ")");
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** Length of the track in ms, -1 if none is prepared */
    public int getDuration() {
        // The player is only asked in prepared states. In Stopped it may be null, and in Preparing
        // it has no duration yet.
        return state == PlayerState.Playing || state == PlayerState.Paused ? mediaPlayer.getDuration() : -1;
    }

    /** Position in the track in ms, -1 if none is prepared */
    public int getCurrentPosition() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int msec) {
        // The controller is null until the first track is loaded.
        if (playbackController != null && playbackController.supports(PlaybackController.Capability.SEEK_TO)) {
            playbackController.seekTo(msec);
        }
    }

    public void setUseSavedPosition(boolean useSavedPosition) {
        this.useSavedPosition = useSavedPosition;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults apply while the service has no playlist.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track comes from a web server */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isCacheable();
    }

    private void playCurrentTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            playTrack(item);
        }
    }

    /**
     * Loads the track into the player; onPrepared starts it. An asset is read from the
     * playlist's folder.
     */
    private void playTrack(AudioItem item) {
        // Loading goes on even when the focus request is refused.
        requestAudioFocus();
        currentItem = item;
        if (mediaPlayer == null) {
            // The player is made once and reused with reset() for later tracks; releasePlayer()
            // discards both it and the controller.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Keeps the CPU running while the screen is off
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            playbackController = new PlaybackController(this);
        } else {
            mediaPlayer.reset();
        }
        try {
            if (item.isAsset()) {
                // An asset needs a playlist. For example, folder "audio" and url "a.mp3" give
                // "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has taken it.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.url);
            }
        } catch (IOException e) {
            // playbackError() stops and releases the player, so nothing more is done here.
            playbackError();
            return;
        }
        // The broadcasts go out in this order: Preparing, then the new track and text, then the
        // loading notification. prepareAsync comes last, so onPrepared's Playing always follows
        // them.
        setState(PlayerState.Preparing);
        onTrackChanged(getNowPlayingText());
        onBuffering();
        mediaPlayer.prepareAsync();
    }

    // The track can't be played: playback stops and the screens show why
    private void playbackError() {
        // The message is built before stop(), which clears currentItem and would leave the title
        // empty.
        String message = getString(R.string.audio_error_cannot_play, getTrackTitle());
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void setVolume() {
        float volume = audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f;
        mediaPlayer.setVolume(volume, volume);
    }

    private void requestAudioFocus() {
        // Focus is only asked for when not already held. A refused request leaves audioFocus as it
        // was.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    private void giveUpAudioFocus() {
        audioFocusHelper.abandonFocus();
        // Without focus or ducking, setVolume gives full volume again.
        audioFocus = AudioFocus.NoFocusNoDuck;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playbackController = null;
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
