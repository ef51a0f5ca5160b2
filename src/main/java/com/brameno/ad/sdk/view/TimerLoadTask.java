/*
 * Runs on the UI thread and starts the countdown page for a RhythmTimerView, reporting any failure
 * instead of throwing it.
 */
package com.brameno.ad.sdk.view;

final class TimerLoadTask implements Runnable {
	final String countDownTimerUrl;
	final RhythmTimerView timerView;
	final int totalVideoDuration;

	TimerLoadTask(RhythmTimerView timerView, String countDownTimerUrl, int totalVideoDuration) {
		this.timerView = timerView;
		this.countDownTimerUrl = countDownTimerUrl;
		this.totalVideoDuration = totalVideoDuration;
	}

	public final void run() {
		try {
			// These fields are set before loadUrl so that onPageFinished can match the URL and
			// read the duration.
			timerView.timerUrl = countDownTimerUrl;
			timerView.totalDuration = totalVideoDuration;
			timerView.webView.loadUrl(countDownTimerUrl);
		} catch (Exception e) {
			if (timerView.rhythmVideoAdInternal != null
					&& timerView.rhythmVideoAdInternal.rhythmVideoAd != null) {
				timerView.rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
			}
		}
	}
}
