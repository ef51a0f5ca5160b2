package com.brameno.ad.sdk;

/**
 * Events that an ad sends to the publisher's RhythmEventListener; the name of each one is also the
 * eventName that the SDK's own tracking fires for it.
 */
public enum RhythmEvent {
    AdLoaded,
    AdStarted,
    AdImpression,
    AdVideoStart,
    AdVideoFirstQuartile,
    AdVideoMidpoint,
    AdVideoThirdQuartile,
    AdVideoComplete,
    AdPaused,
    AdPlaying,
    AdStopped,
    AdSkipped,
    /**
     * When the SDK itself sends this event, its params carry errorCode with the NoAdReason name.
     */
    AdError,
    AdClickThru,
    AdUserClose,
    AdClosed,
    AdDurationChange,
    AdRemainingTimeChange,
    AdSkippableStateChange,
    AdSkippableStateReturn,
    AdExpanded,
    AdUnExpanded,
    AdOpenedLandingPage,
    AdClosedLandingPage,
    AdOpenedExternalApp,
    DeviceBackButtonPressed
}
