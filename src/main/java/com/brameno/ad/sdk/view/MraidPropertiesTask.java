/*
 * Resets the display state to DEFAULT and pushes MRAID properties to the page through
 * injectJavaScriptWrapper. It reports ready and viewable as true, the placement type, the
 * lowercase state, and the screen size as the expand size.
 */
package com.brameno.ad.sdk.view;

final class MraidPropertiesTask implements Runnable {
	final RhythmVideoAdInternal adInternal;

	MraidPropertiesTask(RhythmVideoAdInternal adInternal) {
		this.adInternal = adInternal;
	}

	public void run() {
		try {
			// The last %s is unquoted, so the screen-settings text is spliced in as raw object
			// members.
			String bridgejs = "mraid.internal.setProperties({ready:%s,viewable:%s,placementType:'%s',state:'%s',expandWidth: '%s',expandHeight: '%s',%s});";
			adInternal.displayState = RhythmVideoAdInternal.DisplayState.DEFAULT;
			bridgejs = String.format(bridgejs, true, true, adInternal.getPlacementType(),
					adInternal.displayState.name().toLowerCase(), String.valueOf(adInternal.screenWidth), String.valueOf(adInternal.screenHeight),
					adInternal.getWebviewScreenSettings(adInternal.getProperties()));
			
			adInternal.injectJavaScriptWrapper(bridgejs);
		} catch (Exception e) {
			if (null != adInternal.rhythmVideoAd) {
				adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
			}
		}
	}
}
