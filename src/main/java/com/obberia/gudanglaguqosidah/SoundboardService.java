/*
 * An AudioService for soundboard playback that supplies its own mode value, notification id and
 * action strings, and leaves the progress, seek, resume, stop, track-change and buffering
 * callbacks empty. onStartCommand maps each known intent action to one base-class playback call.
 * Null intents and unknown actions do nothing. A play request during playback rewinds to 0 before
 * delegating, so a repeated tap restarts the clip. After preparation it marks the state Playing,
 * updates the notification and starts playback. After a clip finishes it asks for audio focus
 * again if it is not held.
 */
package com.obberia.gudanglaguqosidah;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    /**
     * These strings must match the literals tested in onStartCommand; changing one side alone
     * makes that action fall through unhandled.
     */
    @Override
    public final String getPlayAction() {
        return "com.obberia.gudanglaguqosidah.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.obberia.gudanglaguqosidah.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.obberia.gudanglaguqosidah.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.obberia.gudanglaguqosidah.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.obberia.gudanglaguqosidah.soundboard.action.REWIND";
    }

    @Override
    protected final void onProgress(String url, long millis) {

    }

    @Override
    protected final void onSeekComplete() {

    }

    @Override
    protected final void onResume() {

    }

    @Override
    protected final void onStop() {

    }

    @Override
    protected final void onTrackChanged(String newTrack) {

    }

    @Override
    protected final void onBuffering() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Matching is exact string equality on the action. URL, PAUSE_IF_PLAYING and
            // PLAY_IF_PAUSED have no getter here and are recognised only by these literals.
            if ("com.obberia.gudanglaguqosidah.soundboard.action.PLAY".equals(action)) {      //Intents from Soundboard
                play(intent);
            } else if ("com.obberia.gudanglaguqosidah.soundboard.action.PAUSE".equals(action)) {
                pause(true);

            } else if ("com.obberia.gudanglaguqosidah.soundboard.action.SKIP".equals(action)) {
              skip();

            } else if ("com.obberia.gudanglaguqosidah.soundboard.action.STOP".equals(action)) {
                stop();

            } else if ("com.obberia.gudanglaguqosidah.soundboard.action.REWIND".equals(action)) {
                rewind();

            } else if ("com.obberia.gudanglaguqosidah.soundboard.action.URL".equals(action)) {
                playUrl(intent);

            } else if ("com.obberia.gudanglaguqosidah.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();

            } else if ("com.obberia.gudanglaguqosidah.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that wraps this same service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when play is requested while already playing
        if (state == PlayerState.Playing) {
            // The rewind happens only when a controller exists and reports SEEK_TO; otherwise
            // super.play runs without seeking back.
            if (playbackController != null && playbackController.supports(PlaybackController.Capability.SEEK_TO)) {
                playbackController.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    final void onPlaybackFinished() {
        // Focus is requested only if it is not already held and a helper exists. If the request is
        // refused, audioFocus keeps its previous value.
        if (audioFocus != AudioFocus.Focused &&
                audioFocusHelper != null &&
                audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
        {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlayerState.Playing);

        // For a title "Foo" and a playing label resolving to "Playing", the notification text
        // becomes "Foo (Playing)".
        String title = getTrackTitle();
        String status = getString(R.string.audio_notification_playing);
        updateNotification(title + " (" + status + ")");

        // The state is already Playing when playback starts, so anything reading state during
        // startPlayback sees Playing.
        startPlayback();
    }
}
