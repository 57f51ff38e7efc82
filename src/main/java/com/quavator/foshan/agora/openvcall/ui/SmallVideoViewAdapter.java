package com.quavator.foshan.agora.openvcall.ui;

/** Adapter of the small-video layout; the call screen only keeps a field of this type. */
public class SmallVideoViewAdapter {
}
