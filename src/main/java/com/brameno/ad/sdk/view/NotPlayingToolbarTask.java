package com.brameno.ad.sdk.view;

import android.view.View;

// Shows the toolbar unless the video is playing and stops the remaining-time check timer.
final class NotPlayingToolbarTask implements Runnable {
	final RhythmVideoAdInternal adInternal;

	NotPlayingToolbarTask(RhythmVideoAdInternal adInternal) {
		this.adInternal = adInternal;
	}

	/**
	 * The stop runs whether or not the toolbar is shown; any exception is reported only when
	 * rhythmVideoAd is set, otherwise it is dropped.
	 */
	public void run() {
		try {
			if (adInternal.currentState != RhythmVideoAdInternal.State.playing) {
				// The toolbar is never hidden here. While the ad is playing, it keeps whatever
				// visibility it had.
				adInternal.toolbar.setVisibility(View.VISIBLE);}
			// If toolbar is null and the ad is not playing, the exception above skips this stop.
			adInternal.stopAdRemainingCheckTimer();
		} catch (Exception e) {
			if (null != adInternal.rhythmVideoAd) {
				adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
			}
		}
	}
}
