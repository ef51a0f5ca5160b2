package com.brameno.ad.sdk;

import java.util.HashMap;

/**
 * Receives the events of a BrameNoAd, with the parameters of the bridge call behind each one.
 */
public interface RhythmEventListener {

    /**
     * Called on the main thread. Every listener of one event gets the same params map.
     */
    void onRhythmEvent(RhythmEvent event, HashMap<String, String> params);
}
