package com.brameno.ad.sdk.view;

import android.view.View;

final class RhythmVideoAdInternal$5 implements Runnable {
	final RhythmVideoAdInternal adInternal;

	RhythmVideoAdInternal$5(RhythmVideoAdInternal adInternal) {
		this.adInternal = adInternal;
	}

	public void run() {
		try {

		// Only showCloseBar decides; nothing here ever hides the toolbar.
		if (adInternal.showCloseBar) {
			adInternal.toolbar.setVisibility(View.VISIBLE);
		}
		} catch (Exception e) {
			if (null != adInternal.rhythmVideoAd) {
				adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
			}
		}
	}
}
