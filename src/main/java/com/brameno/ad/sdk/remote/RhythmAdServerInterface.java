/*
 * Callback through which ad requests report either a failure reason or a loaded video session.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.util.NoAdReason;

public interface RhythmAdServerInterface {
    void dataNotLoaded(NoAdReason noAdReason);

    void videoSessionLoaded(VideoAdSession session);
}
