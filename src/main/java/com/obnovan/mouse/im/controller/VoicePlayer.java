/*
 * Plays voice clips held as bytes through one shared instance, tied to the application context.
 * play() writes the clip to a fixed cache file and plays it with a new MediaPlayer. stop(), also
 * called when playback completes or fails, releases the player and clears playing, so isPlaying()
 * is true only while a clip is sounding.
 */
package com.obnovan.mouse.im.controller;

import android.content.Context;
import android.media.MediaPlayer;

import com.obnovan.mouse.MouseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Plays voice clips held as bytes, one at a time: a new clip stops the one playing, the same clip
 * again stops it.
 */
public class VoicePlayer {

    /**
     * Replaced when the resolved application context differs from the one the current instance
     * holds.
     */
    private static VoicePlayer instance;

    private final Context app;
    private MediaPlayer player;
    /**
     * The clip now sounding. It is set only after start succeeds, and stop clears it.
     */
    private byte[] playing;

    private VoicePlayer(Context app) {
        this.app = app;
    }

    public static synchronized VoicePlayer getInstance(Context context) {
        // The running application's instance, also for a context of an earlier one.
        Context app = MouseApplication.getInstance() != null ? MouseApplication.getInstance() : context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new VoicePlayer(app);
        }
        return instance;
    }

    public void play(byte[] clip) {
        // Worked out before stop(), which clears playing. Arrays.equals compares contents, so an
        // equal clip in a different array also counts as the same and just stops playback.
        boolean same = playing != null && Arrays.equals(playing, clip);
        stop();
        // A null or empty clip only stops whatever was playing.
        if (same || clip == null || clip.length == 0) {
            return;
        }
        // One fixed file, overwritten by each play; stop() above has already released the player
        // reading it.
        File file = new File(app.getCacheDir(), "im_voice_play.amr");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(clip);
            out.close();
            player = new MediaPlayer();
            player.setDataSource(file.getPath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of playback the player is released and isPlaying turns false.
                    stop();
                }
            });
            player.prepare();
            player.start();
            playing = clip;
        } catch (IOException | RuntimeException e) {
            // Any failure releases the half-built player and leaves nothing playing; the caller is
            // not told.
            stop();
        }
    }

    public boolean isPlaying() {
        return playing != null;
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = null;
    }
}
