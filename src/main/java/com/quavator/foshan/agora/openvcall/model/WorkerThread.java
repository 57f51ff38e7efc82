/*
 * Process-wide singleton that owns the RtcEngine. The engine is created lazily on the first
 * getRtcEngine call with the communication profile and video enabled. configEngine, preview,
 * joinChannel and leaveChannel all go through getRtcEngine, so any of them can create the engine.
 * joinChannel records the channel, the event handler records the uid on join success, and
 * leaveChannel clears both; listeners attach through eventHandler().
 */
package com.quavator.foshan.agora.openvcall.model;

import android.content.Context;
import android.view.SurfaceView;

import com.quavator.foshan.R;
import com.quavator.foshan.agora.openvcall.ui.GroupVideoChatActivity2;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/** The app's one holder of the video engine; the engine's own calls are quick, so no extra thread is kept. */
public class WorkerThread {
    private static WorkerThread sInstance;

    private final Context mContext;
    private final EngineConfig mEngineConfig = new EngineConfig();
    private final MyEngineEventHandler mEngineEventHandler = new MyEngineEventHandler(mEngineConfig);
    private RtcEngine mRtcEngine;

    private WorkerThread(Context context) {
        // Only the application context is kept, so the singleton never holds an Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized WorkerThread getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WorkerThread(context);
        }
        return sInstance;
    }

    /**
     * Synchronized so that two threads calling at once cannot create two engines.
     */
    public synchronized RtcEngine getRtcEngine() {
        if (mRtcEngine == null) {
            try {
                mRtcEngine = RtcEngine.create(mContext, mContext.getString(R.string.agora_app_id3),
                        mEngineEventHandler.mRtcEventHandler);
            } catch (Exception e) {
                // A creation failure is rethrown unchecked; mRtcEngine stays null, so the next
                // call tries again.
                throw new RuntimeException("video engine could not start", e);
            }
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.enableVideo();
        }
        return mRtcEngine;
    }

    /** key and mode (channel encryption) are accepted as the call screen passes them; the engine offers no encryption. */
    public void configEngine(VideoEncoderConfiguration.VideoDimensions dimension, String key, String mode) {
        // Uses the dimension the caller passes, such as a ConstantApp entry, with 15 fps, standard
        // bitrate and adaptive orientation.
        getRtcEngine().setVideoEncoderConfiguration(new VideoEncoderConfiguration(dimension,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
    }

    public void preview(boolean start, SurfaceView view, int uid) {
        if (start) {
            // Hidden render mode fills the view and crops the overflow; the uid is passed to the
            // canvas as given.
            getRtcEngine().setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            getRtcEngine().startPreview();
        } else {
            getRtcEngine().stopPreview();
        }
    }

    /** Joins with the channel key the call screen fetched; the engine's join answer sets mUid. */
    public void joinChannel(String channel, int uid) {
        mEngineConfig.mChannel = channel;
        // Reads the static GroupVideoChatActivity2.channelKey at call time, so it must be set
        // before this call; the optional info argument is null.
        getRtcEngine().joinChannel(GroupVideoChatActivity2.channelKey, channel, null, uid);
    }

    public void leaveChannel(String channel) {
        // The channel argument is not used; config is reset right after leaveChannel is requested.
        getRtcEngine().leaveChannel();
        mEngineConfig.mChannel = null;
        mEngineConfig.mUid = 0;
    }

    public EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public MyEngineEventHandler eventHandler() {
        return mEngineEventHandler;
    }
}
