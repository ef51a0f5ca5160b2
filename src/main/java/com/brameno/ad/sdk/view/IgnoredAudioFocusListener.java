/*
 * Focus listener that holds the ad but ignores every audio focus change, so focus loss has no
 * effect.
 */
package com.brameno.ad.sdk.view;

import android.media.AudioManager;

final class IgnoredAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	final RhythmVideoAdInternal adInternal;

	IgnoredAudioFocusListener(RhythmVideoAdInternal adInternal) {
		this.adInternal = adInternal;
	}

	public void onAudioFocusChange(int focusChange) {
	}
}
