package com.quavator.foshan.vue;

import io.dcloud.PandoraEntry;

/**
 * Launcher: the H5 host's entry, which opens MyPandoraEntryActivity and finishes.
 */
public class MyPandoraEntry extends PandoraEntry {
}
