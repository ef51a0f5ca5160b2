/*
 * Sets up the count-down timer from settings in adInternal.uiHashMap. It stores the visibility
 * flag, then, only when "countDownTimerSize" is present, sizes the timer from that JSON against
 * the screen's pixel size. It then creates and lays out a RhythmTimerView and loads the timer HTML
 * for the video session's duration. Parsing and view creation have separate catches, so a bad size
 * still lets the view be built. Every exception goes to rhythmVideoAd when it is set.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import com.brameno.ad.sdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

final class CountDownTimerSetupTask implements Runnable {
	final RhythmVideoAdInternal adInternal;

	CountDownTimerSetupTask(RhythmVideoAdInternal adInternal) {
		this.adInternal = adInternal;
	}

	public void run() {
		try {
			// Both sizes stay 0 unless parsed, and a 0 in either one skips the HTML load below.
			int timerWidth = 0, timerHeight = 0;
			/**
			 * countDown Timer
			 */

			adInternal.isCountDownTimerSetVisible = Util.parseBooleanValue(adInternal.uiHashMap.get("countDownTimerVisible"));

			DisplayMetrics dm = Util.getDisplayMetrics(adInternal.context);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			// Without this key no timer view is created at all, though the visibility flag above
			// is still stored.
			if (adInternal.uiHashMap.containsKey("countDownTimerSize")) {
				try {
					String json = adInternal.uiHashMap.get("countDownTimerSize");
					if (!Util.isNull(json)) {
						JSONObject info = new JSONObject(json);
						if (info.has("width")) {
							String width = info.getString("width").trim();
							// Width is resolved against screenWidth and height against
							// screenHeight, each trimmed first.
							timerWidth = adInternal.getWidgetSize(width, screenWidth);
						}
						if (info.has("height")) {
							String height = info.getString("height").trim();
							timerHeight = adInternal.getWidgetSize(height, screenHeight);
						}
					}

				} catch (JSONException e) {
					if (null != adInternal.rhythmVideoAd) {
						adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
					}
				} catch (Exception e) {
					if (null != adInternal.rhythmVideoAd) {
						adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
					}
				}
				/** Instantiate count down view * */
				try {

					// Built even when sizing failed, with whatever sizes were reached, since parse
					// errors are caught above.
					adInternal.rhythmTimerView = new RhythmTimerView(adInternal.context, adInternal, timerWidth, timerHeight);
					adInternal.setTimerLayoutParams();

					// For example, a width of 0 leaves the view created and laid out but with no
					// HTML loaded.
					if (timerWidth > 0 && timerHeight > 0) {
						/**
						 * load the timer html
						 */
						String timerHtmlUrl = adInternal.uiHashMap.get("countDownTimerUrl");
						int timerDuration = adInternal.videoSession.duration;

						adInternal.rhythmTimerView.loadTimerHtml(timerHtmlUrl, timerDuration);

					}
				} catch (Exception e) {
					if (null != adInternal.rhythmVideoAd) {
						adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
					}
				}

			}

			/**
			 * finish of code for count down timer
			 */
		} catch (Exception e) {
			if (null != adInternal.rhythmVideoAd) {
				adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
			}
		}
	}
}
