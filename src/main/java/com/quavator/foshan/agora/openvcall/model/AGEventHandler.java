/*
 * Listener contract fed by MyEngineEventHandler. Three engine events have their own methods, and
 * the rest arrive through onExtraCallback as an EVENT_TYPE constant with an untyped argument
 * array, so receivers switch on the type and cast the data.
 */
package com.quavator.foshan.agora.openvcall.model;

public interface AGEventHandler {
    int EVENT_TYPE_ON_DATA_CHANNEL_MSG = 3;
    int EVENT_TYPE_ON_USER_VIDEO_MUTED = 6;
    int EVENT_TYPE_ON_USER_AUDIO_MUTED = 7;
    int EVENT_TYPE_ON_SPEAKER_STATS = 8;
    int EVENT_TYPE_ON_DATA_CHANNEL_ERROR = 9;
    int EVENT_TYPE_ON_REMOTE_VIDEO_STATS = 10;
    int EVENT_TYPE_ON_APP_ERROR = 13;
    int EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED = 18;

    /** Sub type of EVENT_TYPE_ON_APP_ERROR: the connection to the engine is lost. */
    int APP_ERROR_NO_NETWORK = 3;

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    /**
     * The order of data depends on the type; for example, DATA_CHANNEL_MSG gives a boxed uid
     * followed by a byte[].
     */
    void onExtraCallback(int type, Object... data);
}
