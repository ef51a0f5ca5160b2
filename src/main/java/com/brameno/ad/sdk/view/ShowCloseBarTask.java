/*
 * Shows the toolbar only when adInternal.showCloseBar is set; it never hides it, and failures are
 * reported to rhythmVideoAd.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class ShowCloseBarTask implements Runnable {
	final RhythmVideoAdInternal adInternal;

	ShowCloseBarTask(RhythmVideoAdInternal adInternal) {
		this.adInternal = adInternal;
	}

	public void run() {
		try {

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
