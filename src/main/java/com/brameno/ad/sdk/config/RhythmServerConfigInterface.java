/*
 * Callback pair for config loading: one method receives the loaded parameters, the other a reason
 * the load failed.
 */
package com.brameno.ad.sdk.config;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;

public interface RhythmServerConfigInterface {

    void configLoaded(RhythmAdParameters rhythmAdParameters);

    void configError(NoAdReason adReason);

}
