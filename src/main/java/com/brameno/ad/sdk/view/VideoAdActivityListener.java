package com.brameno.ad.sdk.view;

/**
 * Lets the ad view ask its host screen to close.
 */
public interface VideoAdActivityListener {
	
	/**
	 * Closes the activity
	 */
	void closeActivity();
}
