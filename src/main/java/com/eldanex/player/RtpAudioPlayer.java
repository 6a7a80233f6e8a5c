/*
 * Call initAudio before start, because running begins false and run would return at once. After
 * that, setAudioPause(false) lets frames flow, and audioStop or release ends the thread. The loop
 * thread and the control calls share the track through lock, while running and paused are volatile
 * so that the loop sees their changes.
 */
package com.eldanex.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * The audio out of the player: a thread pulls the mixed speakers' PCM (RenderAudio, 16 kHz mono
 * 16 bit) from the player and writes it to an AudioTrack. It starts paused; playerPlay resumes it.
 */
public class RtpAudioPlayer extends Thread {

    private static final String TAG = "RtpAudioPlayer";
    private static final int SAMPLE_RATE = 16000;
    /** 20 ms of audio. */
    private static final int FRAME_BYTES = SAMPLE_RATE * 2 / 50;

    private final RtpMobilePlayer player;
    private final Object lock = new Object();
    private AudioTrack track;
    private volatile boolean running;
    private volatile boolean paused = true;

    public RtpAudioPlayer(RtpMobilePlayer player) {
        super(TAG);
        this.player = player;
        setDaemon(true);
    }

    public void initAudio() {
        synchronized (lock) {
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The buffer holds at least four frames (2560 bytes, 80 ms), even when the device
            // minimum is smaller.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 4), AudioTrack.MODE_STREAM);
            running = true;
        }
    }

    @Override
    public void run() {
        byte[] frame = new byte[FRAME_BYTES];
        while (running) {
            int n = 0;
            if (!paused) {
                // The pull happens outside the lock, so a slow pull never blocks setAudioPause or
                // audioStop.
                n = player.getAudioData(frame, frame.length);
            }
            synchronized (lock) {
                // Checked again under the lock because pause, stop or release may have run during
                // the pull, and release leaves track null.
                if (n > 0 && track != null && running && !paused) {
                    if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play();
                    }
                    track.write(frame, 0, n);
                    // There is no sleep after a write, because the blocking stream write paces the
                    // loop.
                    continue;
                }
            }
            // Reached when paused or when the player had nothing; the 20 ms wait is one frame. An
            // interrupt from audioStop ends the thread here.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setAudioPause(boolean pause) {
        // Set before taking the lock so that the loop stops pulling. Resuming only clears the
        // flag, and run calls play again on the next frame.
        paused = pause;
        synchronized (lock) {
            if (pause && track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.pause();
            }
        }
    }

    /** Ends the thread; the track stays allocated until release. */
    public void audioStop() {
        running = false;
        interrupt();
        synchronized (lock) {
            if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                track.stop();
            }
        }
        Log.i(TAG, "audio stopped");
    }

    public void release() {
        audioStop();
        synchronized (lock) {
            if (track != null) {
                track.release();
                track = null;
            }
        }
    }
}
