/*
 * Plays the videoUrl extra in a VideoView with its own play button and a MySeekBar that shows the
 * position and mm:ss text. When the player is prepared, the spinner closes, the bar gets the
 * formatted duration, and play() starts playback plus a polling loop on the shared handler that
 * copies the position into the bar every 500 ms. The bar's range is the duration in milliseconds,
 * so progress and seek targets are both in ms. onDestroy removes the polling runnable from the
 * handler.
 */
package com.quavator.foshan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.quavator.foshan.MyView.MySeekBar;
import com.quavator.foshan.R;
import com.quavator.foshan.util.StatusBarFontUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class VideoPlayActivity2 extends Activity implements View.OnClickListener {
    private ImageView mBtnPlay,videoImg;
    private VideoView videoView;
    private RelativeLayout mParent;
    private MySeekBar mySeekBar;
    private ProgressDialog progressDialog = null;
    /**
     * Created with the activity on the main thread; both the delayed button hiding and the polling
     * loop post to it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        StatusBarFontUtil.setStatusBarMode(this,true,R.color.background);
        initData();
        // Shown after initData has attached the listeners; onPrepared closes it only if it is
        // still showing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("视频加载中...");
        progressDialog.show();
    }

    private void initData() {
        mBtnPlay = (ImageView) findViewById(R.id.test_btn_play);
        videoImg = (ImageView) findViewById(R.id.test_src);
        videoView = (VideoView) findViewById(R.id.test_surfaceView);
        mParent = (RelativeLayout) findViewById(R.id.test_parent_play);
        mySeekBar = (MySeekBar) findViewById(R.id.test_seek);
        mBtnPlay.setOnClickListener(this);

        Intent intent = getIntent();
        Uri uri = Uri.parse(intent.getStringExtra("videoUrl"));

        videoView.setVideoURI(uri);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The bar gets the total as text, such as "01:30" for a 90000 ms clip.
                mySeekBar.setTotal(time(videoView.getDuration()));
                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                mBtnPlay.setEnabled(true);
                play();
            }
        });

        // Each touch shows the play button, and while playing, a runnable hides it 3000 ms later.
        // Several touches queue several hide runnables, and none is cancelled. Returning false
        // leaves the touch to the video view as well.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mBtnPlay.setVisibility(View.VISIBLE);
                if (videoView.isPlaying()){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBtnPlay.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
                return false;
            }
        });

        // Resets the bar to zero and restarts the same player with looping on, so later ends of
        // the clip loop inside the player instead of coming here.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mySeekBar.setValue("0.00");
                mySeekBar.setProgress(0);
                mp.start();
                mp.setLooping(true);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                play();
                return false;
            }
        });
        mySeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks the video to the bar's position and sets the bar and its label. Nothing changes
            // while paused.
            int hp = seekBar.getProgress();
            if (!videoView.isPlaying()) {
                return;
            }
            videoView.seekTo(hp);
            mySeekBar.setProgress(hp);
            mySeekBar.setValue(time(hp));
        }
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.test_btn_play:
                // Starting play sets the pause image and hides the button; pausing sets the play
                // image and leaves the button visible.
                if (!videoView.isPlaying()) {
                    play();
                    mBtnPlay.setImageResource(R.drawable.video_pause);
                    mBtnPlay.setVisibility(View.GONE);
                } else {
                    mBtnPlay.setImageResource(R.drawable.play_video1);
                    videoView.pause();
                }
                break;
            default:
                break;
        }
    }

    private void play() {
        // A 0 ms delay runs the poll on the next loop pass. The runnable reposts itself, so each
        // play call starts another loop, and removeCallbacks in onDestroy removes every copy.
        handler.postDelayed(runnable, 0);
        videoView.start();
        // Progress is in milliseconds because the bar's maximum is the raw duration.
        mySeekBar.setMax(videoView.getDuration());

    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Position is copied only while playing, but the runnable reposts every 500 ms either
            // way until onDestroy removes it.
            if (videoView.isPlaying()) {
                int hp = videoView.getCurrentPosition();
                mySeekBar.setProgress(hp);
                mySeekBar.setValue(time(videoView.getCurrentPosition()));
            }
            handler.postDelayed(runnable, 500);
        }
    };

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Formats ms as mm:ss in UTC. Minutes wrap at an hour: 3725000 ms (62 min 5
     * s) shows "02:05".
     */
    protected String time(long time) {
        // The Calendar only carries the millisecond value; formatting in UTC makes 0 ms read
        // "00:00" in any device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String num = sdf.format(c.getTime());
        return num;
    }

}
