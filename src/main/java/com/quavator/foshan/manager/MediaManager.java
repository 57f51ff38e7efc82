/*
 * Keeps one static MediaPlayer for all voice playback: playSound reuses it for each new source,
 * pause and resume act on it, and release discards it so the next playSound builds a fresh one.
 * isPause records whether pause() stopped playback, so resume only restarts what pause() stopped.
 */
package com.quavator.foshan.manager;

import android.media.MediaPlayer;

/**
 * One shared player for voice messages (a local path or a url).
 */
public class MediaManager {
    private static MediaPlayer mediaPlayer;
    private static boolean isPause;

    public static void playSound(String path, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset returns the player to the idle state, the only state in which setDataSource is
            // allowed, and drops the previous source.
            mediaPlayer.reset();
        }
        isPause = false;
        try {
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setDataSource(path);
            // Preparation runs in the background, and the prepared listener starts playback. Any
            // exception from a bad path or state is printed and swallowed, so the completion
            // listener is then never called.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPause = true;
        }
    }

    public static void resume() {
        if (mediaPlayer != null && isPause) {
            mediaPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
