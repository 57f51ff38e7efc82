// Stand-in for the video engine's constants the app reads.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;
}
