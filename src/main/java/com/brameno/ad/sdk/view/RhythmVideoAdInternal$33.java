package com.brameno.ad.sdk.view;

import android.media.AudioManager;

final class RhythmVideoAdInternal$33 implements AudioManager.OnAudioFocusChangeListener {
	final RhythmVideoAdInternal adInternal;

	RhythmVideoAdInternal$33(RhythmVideoAdInternal adInternal) {
		this.adInternal = adInternal;
	}

	/**
	 * Focus changes are ignored, so losing audio focus neither pauses nor mutes the ad.
	 */
	public void onAudioFocusChange(int focusChange) {
	}
}
