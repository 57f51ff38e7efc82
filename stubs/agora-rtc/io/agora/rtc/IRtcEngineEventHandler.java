// Stand-in for the video engine's event handler: every event is a no-op unless overridden.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    /**
     * Carries only uid here, while the SDK's class also reports each speaker's volume.
     */
    public static class AudioVolumeInfo {
        public int uid;
    }

    public static class RemoteVideoStats {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onUserMuteVideo(int uid, boolean muted) {}
    public void onUserMuteAudio(int uid, boolean muted) {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
    public void onStreamMessage(int uid, int streamId, byte[] data) {}
    public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {}
    public void onRemoteVideoStats(RemoteVideoStats stats) {}
    public void onAudioRouteChanged(int routing) {}
    public void onConnectionLost() {}
}
