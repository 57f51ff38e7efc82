/*
 * Mutable channel and uid shared by WorkerThread and MyEngineEventHandler; both are cleared when
 * the channel is left.
 */
package com.quavator.foshan.agora.openvcall.model;

public class EngineConfig {
    public int mUid;
    public String mChannel;
}
