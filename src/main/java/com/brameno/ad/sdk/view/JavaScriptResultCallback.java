/*
 * Receives the result of JavaScript evaluated in the ad web view and discards it.
 */
package com.brameno.ad.sdk.view;

import android.webkit.ValueCallback;

final class JavaScriptResultCallback implements ValueCallback<String> {
    final RhythmVideoAdInternal outer;

    JavaScriptResultCallback(final RhythmVideoAdInternal outer) {
        this.outer = outer;
    }

    @Override
    public final void onReceiveValue(final String value) {
        // result of the injected JavaScript is ignored
    }
}
