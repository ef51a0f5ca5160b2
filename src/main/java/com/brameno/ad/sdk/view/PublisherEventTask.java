/*
 * Runnable that hands a stored event and its metadata string (kept in the url field) to
 * dispatchEventToPublisher and reports any failure to rhythmVideoAd.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class PublisherEventTask implements Runnable {
	final RhythmEvent rhythmEvent;
	final String url;
	final RhythmVideoAdInternal adInternal;

	PublisherEventTask(RhythmVideoAdInternal adInternal, RhythmEvent rhythmEvent, String metaData) {
		this.adInternal = adInternal;
		this.rhythmEvent = rhythmEvent;
		this.url = metaData;
	}

	public void run() {
		try {
			adInternal.dispatchEventToPublisher(rhythmEvent, url);
		} catch (Exception e) {
			if (null != adInternal.rhythmVideoAd) {
				adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
			}
		}
	}
}
