/*
 * Plays the videoUrl stream in a GSY StandardGSYVideoPlayer. init puts format and player options
 * on the shared GSYVideoManager, including RTSP over TCP, before setUp, then hides the title and
 * fullscreen button and sends the back button to finish. Lifecycle calls pass to the player: pause
 * and resume follow onPause and onResume, and onDestroy releases all videos and the orientation
 * listener.
 */
package com.quavator.foshan.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.quavator.foshan.R;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayActivity3 extends AppCompatActivity {
    public StandardGSYVideoPlayer videoPlayer;
    /**
     * Created in init; onBackPressed uses it without a null check, so init has to run in onCreate
     * first.
     */
    OrientationUtils orientationUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play3);
        init();
    }

    private void init() {
        videoPlayer = (StandardGSYVideoPlayer) findViewById(R.id.videoPlayer);
        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra("videoUrl");

        //外部辅助的旋转，帮助全屏
        orientationUtils = new OrientationUtils(this, videoPlayer);
        //隐藏全屏按钮
        videoPlayer.getFullscreenButton().setVisibility(View.GONE);

        //播放器参数：1 为格式类参数，4 为播放器类参数
        VideoOptionModel videoOptionModel = new VideoOptionModel(1, "rtsp_transport", "tcp");
        List<VideoOptionModel> list = new ArrayList<>();
        list.add(videoOptionModel);
        list.add(new VideoOptionModel(1, "rtsp_flags", "prefer_tcp"));
        list.add(new VideoOptionModel(1, "allowed_media_types", "video"));
        list.add(new VideoOptionModel(1, "timeout", 20000));
        list.add(new VideoOptionModel(1, "buffer_size", 1316));
        list.add(new VideoOptionModel(1, "infbuf", 1));
        list.add(new VideoOptionModel(1, "analyzemaxduration", 100));
        list.add(new VideoOptionModel(1, "probesize", 10240));
        list.add(new VideoOptionModel(1, "flush_packets", 1));
        list.add(new VideoOptionModel(4, "packet-buffering", 0));
        // The options are set on the shared manager instance, not on this view, so they must be in
        // place before setUp.
        GSYVideoManager.instance().setOptionModelList(list);

        //设置播放url
        videoPlayer.setUp(videoUrl, true, "");
        videoPlayer.getTitleTextView().setVisibility(View.GONE);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        // orientationUtils is null only if init never reached its creation, which the check allows
        // for.
        super.onDestroy();
        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null)
            orientationUtils.releaseListener();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back clicks the hidden fullscreen button instead of leaving.
        // performClick still runs the listener on a GONE view.
        if (orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            videoPlayer.getFullscreenButton().performClick();
            return;
        }
        // Callbacks are cleared before leaving, so player events don't reach this activity during
        // teardown.
        videoPlayer.setVideoAllCallBack(null);
        super.onBackPressed();
    }
}
