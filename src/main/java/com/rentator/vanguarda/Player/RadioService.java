package com.rentator.vanguarda.Player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the station's live stream with the platform's MediaPlayer on the music stream, so the
 * volume bar governs it. MainActivity binds it in-process and drives it with playOrPause; status
 * names the playback state.
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    public static String status = "PlaybackStatus_IDLE";
    private static final String URL_STREAM = "http://stream.radio.example:8000/aovivo";
    MediaPlayer mediaPlayer = null;
    private IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Starts the stream when idle or after an error, pauses it while playing and resumes it when
     * paused. While the stream is loading it does nothing.
     */
    public void playOrPause() {
        if (isPlaying()) {
            this.mediaPlayer.pause();
            status = "PlaybackStatus_PAUSED";
        } else if (status.equals("PlaybackStatus_PAUSED")) {
            this.mediaPlayer.start();
            status = "PlaybackStatus_PLAYING";
        } else if (!status.equals("PlaybackStatus_LOADING")) {
            liberar();
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            try {
                this.mediaPlayer.setDataSource(URL_STREAM);
                status = "PlaybackStatus_LOADING";
                this.mediaPlayer.prepareAsync();
            } catch (IOException e) {
                status = "PlaybackStatus_ERROR";
            }
        }
    }

    public boolean isPlaying() {
        return status.equals("PlaybackStatus_PLAYING");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        status = "PlaybackStatus_PLAYING";
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The next playOrPause starts over with a new player
        status = "PlaybackStatus_ERROR";
        return true;
    }

    @Override
    public void onDestroy() {
        liberar();
        status = "PlaybackStatus_IDLE";
        super.onDestroy();
    }

    private void liberar() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }
}
