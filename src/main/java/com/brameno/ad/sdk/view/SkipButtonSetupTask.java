/*
 * Runnable that builds the skip or close button for the outer ad from its UI settings map. It
 * first stores the skippable and back-press flags. It then reads an optional JSON size object,
 * converting width and height against the screen's pixel size. Last, it creates a RhythmSkipView
 * with that size, applies its layout, and sets a custom image only when both sizes are positive.
 * Failures in the size step or the view step are reported separately, so one does not stop the
 * other.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**Sets up the skip or close button from the UI settings**/
final class SkipButtonSetupTask implements Runnable {
    final RhythmVideoAdInternal outer;

    SkipButtonSetupTask(final RhythmVideoAdInternal outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        try {
            // These flags are written to the outer ad before any sizing, so they keep their values
            // even if the steps below fail.
            this.outer.isSkippable = this.outer.isSkipButtonVisible();
            this.outer.allowBackButtonPress = Util.parseBooleanValue(this.outer.uiHashMap.get("allowDeviceBackButtonPress"));

            RLog.d("=============SKIP and Back press============" + this.outer.isSkippable + "," + this.outer.allowBackButtonPress);
            // Display ads read the close-button keys and video ads the skip-button keys, for both
            // size and image URL.
            final String skipButtonSizeString = this.outer.isDisplayAd ? "closeDisplayButtonSize" : "skipButtonSize";
            final String skipButtonUrlString = this.outer.isDisplayAd ? "closeDisplayButtonUrl" : "skipButtonUrl";
            RLog.d("=============isDisplayAd ================= " + this.outer.isDisplayAd);

            final DisplayMetrics displayMetrics = Util.getDisplayMetrics(this.outer.context);

            final int displayMetricsWidth = displayMetrics.widthPixels;
            final int displayMetricsHeight = displayMetrics.heightPixels;

            // Zero means not configured; a missing key, empty value, bad JSON or absent dimension
            // leaves the matching value at 0.
            int skipButtonWidth = 0;
            int skipButtonHeight = 0;

            // The size value is JSON holding "width" and/or "height" strings. For example,
            // {"width":"40"} sets only the width, leaving the height at 0.
            if (this.outer.uiHashMap.containsKey(skipButtonSizeString)) {
                try {
                    final String skipButtonSize = this.outer.uiHashMap.get(skipButtonSizeString);
                    if (!Util.isNull(skipButtonSize)) {
                        final JSONObject skipButtonSizeJSONObject = new JSONObject(skipButtonSize);
                        if (skipButtonSizeJSONObject.has("width")) {
                            final String width = skipButtonSizeJSONObject.getString("width").trim();
                            // Width is converted against the screen width and height against the
                            // screen height, each trimmed before conversion.
                            skipButtonWidth = this.outer.getWidgetSize(width, displayMetricsWidth);
                        }
                        if (skipButtonSizeJSONObject.has("height")) {
                            final String height = skipButtonSizeJSONObject.getString("height").trim();
                            skipButtonHeight = this.outer.getWidgetSize(height, displayMetricsHeight);
                        }
                    }
                } catch (final JSONException e) {
                    if (null != this.outer.rhythmVideoAd) {
                        this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
                    }
                } catch (final Exception e) {
                    if (null != this.outer.rhythmVideoAd) {
                        this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
                    }
                }
            }

            try {
                // The skip view is created even with zero sizes; only the custom image below
                // depends on both sizes being set.
                this.outer.rhythmSkipView = new RhythmSkipView(this.outer.context, this.outer, skipButtonWidth, skipButtonHeight);
                this.outer.setSkipButtonLayoutParams();
                // With the one-dimension example above, the height stays 0, so the default button
                // image is kept.
                if (skipButtonWidth > 0 && skipButtonHeight > 0) {
                    this.outer.rhythmSkipView.setCloseButtonImage(this.outer.uiHashMap.get(skipButtonUrlString));
                }
            } catch (final Exception e) {
                if (null != this.outer.rhythmVideoAd) {
                    this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
                }
            }
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
