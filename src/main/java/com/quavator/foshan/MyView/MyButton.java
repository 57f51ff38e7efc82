/*
 * Button that records a voice clip while it is held down. A down touch starts an AMR-NB recording
 * into voice/<millis>.amr under the internal files directory, but only if RECORD_AUDIO is granted.
 * An up touch stops it and passes the duration and path to the listener. A cancel stops it without
 * calling the listener, and that file is left on disk.
 */
package com.quavator.foshan.MyView;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.quavator.foshan.R;

import java.io.File;

/**
 * Hold to record a voice message; release to stop and hand the file to the listener.
 */
public class MyButton extends Button {

    public interface AudioFinishRecorderListener {
        void onFinish(float seconds, String filePath);
    }

    private AudioFinishRecorderListener listener;
    /**
     * Non-null only while a recording is running; stopRecording uses null to tell that nothing is
     * being recorded.
     */
    private MediaRecorder recorder;
    private String path;
    /**
     * Uses elapsedRealtime, a monotonic clock, so changes to the wall clock do not affect the
     * measured duration.
     */
    private long startTime;

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.chat_say_hold);
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
                stopRecording(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopRecording(false);
                break;
        }
        // super still handles the click (ChatActivity asks for the audio permission there)
        super.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of the gesture, including the up or
        // cancel that stops recording.
        return true;
    }

    private void startRecording() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // No recorder is created here, so the later up touch only resets the text.
            return;
        }
        File dir = new File(getContext().getFilesDir(), "voice");
        dir.mkdirs();
        path = new File(dir, System.currentTimeMillis() + ".amr").getPath();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. Calls out of order throw IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            // Timing starts only after start has succeeded, so setup time is not counted in the
            // duration.
            startTime = SystemClock.elapsedRealtime();
            setText(R.string.chat_say_release);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the recorder is released and nulled, so the following up or cancel
            // touch does nothing.
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording(boolean send) {
        // The text is reset first, even when no recording was running.
        setText(R.string.chat_say_hold);
        if (recorder == null) {
            return;
        }
        // Measured before stop. For example, a press at 10000 ms and a release at 12500 ms give
        // 2.5 seconds.
        float seconds = (SystemClock.elapsedRealtime() - startTime) / 1000f;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio was captured: the file is unusable
            send = false;
        }
        // Released whether stop succeeded or not; the null then marks that no recording is
        // running.
        recorder.release();
        recorder = null;
        if (send && listener != null) {
            listener.onFinish(seconds, path);
        }
    }
}
