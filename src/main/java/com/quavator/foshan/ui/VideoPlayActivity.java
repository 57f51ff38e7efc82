/*
 * Plays one video in a MyVideoView with the platform media controller and shows a loading dialog
 * until the player is prepared. For a URL starting with "http", a file of the same name already in
 * the app's external-storage folder plays instead of the stream, and any other string is parsed
 * and played as given. Completion only shows a toast.
 */
package com.quavator.foshan.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;

import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.MyView.MyVideoView;
import com.quavator.foshan.R;
import com.quavator.foshan.util.StatusBarFontUtil;

import java.io.File;

public class VideoPlayActivity extends AppCompatActivity {

    private MyVideoView videoView;
    private String TAG = "VideoPlayActivity";
    private ProgressDialog dialog;
    /**
     * Base folder for the local-copy check. fileName is appended directly, so "a.mp4" gives
     * <external storage>/myapp/a.mp4, and a missing extra gives a path ending in "null".
     */
    private String dir = Environment.getExternalStorageDirectory().toString() + "/myapp/";

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        MyApplication.getInstance().addAllActivity(this);
        setContentView(R.layout.activity_video_play);
        StatusBarFontUtil.setStatusBarMode(this, true, R.color.background);

        //进度条
        dialog = new ProgressDialog(this);
        dialog.setMessage("正在加载视频资源");
        dialog.setCanceledOnTouchOutside(false);//点击空白处不取消
        dialog.show();

        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra("videoUrl");
        String fileName = intent.getStringExtra("fileName");
        Log.e(TAG, "视频地址：" + videoUrl);
        //加载指定地址的视频
        videoView = (MyVideoView) findViewById(R.id.video_view);
        Uri uri;
        //判断是是网络地址还是本地地址
        if (videoUrl.startsWith("http")) {
            if (fileIsExists(dir + fileName)) {
                // The local path is parsed with no scheme, so the view gets a bare file path.
                uri = Uri.parse(dir + fileName);
            } else {
                uri = Uri.parse(videoUrl);
            }
        } else {
            uri = Uri.parse(videoUrl);
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
        videoView.setVideoURI(uri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The dialog is dismissed once prepared, and stays up if preparation never
                // completes.
                dialog.dismiss();
            }
        });
        // Called before preparation; VideoView holds the start request and begins playback once
        // the player is ready.
        videoView.start();
    }

    /**
     * 判断文件是否存在
     */
    public boolean fileIsExists(String strFile) {
        // Returns true for any existing path, directories included; an exception during the check,
        // such as a SecurityException, gives false.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Toast.makeText(VideoPlayActivity.this, "播放完成", Toast.LENGTH_SHORT).show();
        }
    }
}
