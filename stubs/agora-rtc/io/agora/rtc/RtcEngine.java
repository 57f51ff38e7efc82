// Stand-in for the video engine (camera and renderer): keeps the switches' state and answers joins to its handler synchronously.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.Map;

public class RtcEngine {
    private final IRtcEngineEventHandler handler;
    private int nextStreamId = 1;
    public String channel;
    public int uid;
    public boolean videoEnabled;
    public boolean localAudioMuted;
    public boolean speakerphone;
    public boolean previewing;
    public boolean frontCamera = true;
    public String audioMixingFile;
    public VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    public byte[] lastStreamMessage;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Unlike the real SDK, which reports a join later on its callback thread, this stub calls
     * onJoinChannelSuccess before returning. A zero uid becomes a positive odd number here instead
     * of one the SDK assigns.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : (int) (System.nanoTime() & 0x7fffffff) | 1;
        handler.onJoinChannelSuccess(channelName, uid, 0);
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public int createDataStream(boolean reliable, boolean ordered) {
        return nextStreamId++;
    }

    /**
     * Nothing reaches other users, unlike the real call; only the last payload is kept.
     */
    public int sendStreamMessage(int streamId, byte[] message) {
        lastStreamMessage = message;
        return 0;
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        audioMixingFile = filePath;
        return 0;
    }

    public int stopAudioMixing() {
        audioMixingFile = null;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }
}
