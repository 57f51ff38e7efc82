/*
 * Six encoder sizes, width by height, listed in rising pixel count from 160x120 to 1280x720.
 * Callers choose one by index; for example, index 3 is 640x360.
 */
package com.quavator.foshan.agora.openvcall.model;

import io.agora.rtc.video.VideoEncoderConfiguration.VideoDimensions;

public class ConstantApp {
    public static final VideoDimensions[] VIDEO_DIMENSIONS = {
            new VideoDimensions(160, 120),
            new VideoDimensions(320, 180),
            new VideoDimensions(320, 240),
            new VideoDimensions(640, 360),
            new VideoDimensions(640, 480),
            new VideoDimensions(1280, 720)
    };
}
