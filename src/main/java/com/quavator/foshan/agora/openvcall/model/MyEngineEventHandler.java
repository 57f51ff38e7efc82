/*
 * Wraps the engine's event handler and fans each event out to every registered AGEventHandler.
 * Join, first remote frame and user offline go to their own methods. All other handled events go
 * through extra with an EVENT_TYPE constant and boxed arguments. A join success also writes the
 * uid into the shared EngineConfig.
 */
package com.quavator.foshan.agora.openvcall.model;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import io.agora.rtc.IRtcEngineEventHandler;

/** Receives the engine's events and passes each one to every added AGEventHandler. */
public class MyEngineEventHandler {
    private final EngineConfig mConfig;
    /**
     * A copy-on-write set: handlers can add or remove themselves while an event is being
     * dispatched without an exception, since iteration runs over a snapshot. Adding the same
     * handler twice registers it only once.
     */
    private final Set<AGEventHandler> mHandlers = new CopyOnWriteArraySet<>();

    public MyEngineEventHandler(EngineConfig config) {
        mConfig = config;
    }

    public void addEventHandler(AGEventHandler handler) {
        mHandlers.add(handler);
    }

    public void removeEventHandler(AGEventHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * Varargs pack the values in order; for example, onUserMuteVideo(5, true) sends the data array
     * {5, true} as Integer and Boolean.
     */
    private void extra(int type, Object... data) {
        for (AGEventHandler h : mHandlers) {
            h.onExtraCallback(type, data);
        }
    }

    /**
     * Package-private so that WorkerThread can pass it to RtcEngine.create.
     */
    final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // The uid is stored before the handlers are notified, so any handler reading
            // EngineConfig already sees it.
            mConfig.mUid = uid;
            for (AGEventHandler h : mHandlers) {
                h.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            for (AGEventHandler h : mHandlers) {
                h.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (AGEventHandler h : mHandlers) {
                h.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onStreamMessage(int uid, int streamId, byte[] data) {
            extra(AGEventHandler.EVENT_TYPE_ON_DATA_CHANNEL_MSG, uid, data);
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            extra(AGEventHandler.EVENT_TYPE_ON_USER_VIDEO_MUTED, uid, muted);
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            extra(AGEventHandler.EVENT_TYPE_ON_USER_AUDIO_MUTED, uid, muted);
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            extra(AGEventHandler.EVENT_TYPE_ON_SPEAKER_STATS, speakers, totalVolume);
        }

        @Override
        public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
            // Sends the error code, then a composed text; for example, uid 7 with 2 missed and 1
            // cached gives "stream message error from 7, missed 2, cached 1".
            extra(AGEventHandler.EVENT_TYPE_ON_DATA_CHANNEL_ERROR, error,
                    "stream message error from " + uid + ", missed " + missed + ", cached " + cached);
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            extra(AGEventHandler.EVENT_TYPE_ON_REMOTE_VIDEO_STATS, stats);
        }

        @Override
        public void onConnectionLost() {
            extra(AGEventHandler.EVENT_TYPE_ON_APP_ERROR, AGEventHandler.APP_ERROR_NO_NETWORK);
        }

        @Override
        public void onAudioRouteChanged(int routing) {
            extra(AGEventHandler.EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED, routing);
        }
    };
}
