// Stand-in for the native beauty filter: keeps the on/off flag.
package com.quavator.foshan.agora.propeller.preprocessing;

public class VideoPreProcessing {
    public boolean enabled;

    public void enablePreProcessing(boolean enable) {
        enabled = enable;
    }
}
