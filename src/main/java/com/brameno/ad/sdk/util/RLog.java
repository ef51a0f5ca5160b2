/*
 * Writes SDK messages to the Android log under one fixed tag, formatting printf-style arguments
 * first; a bad format never stops the log call, because the raw format text is logged instead.
 */
package com.brameno.ad.sdk.util;

import android.util.Log;

public final class RLog {

    /**
     * With no args the format is returned untouched, so a literal % is not interpreted; ("Hi %s",
     * "A") gives "Hi A", while a failing format such as ("%d", "x") prints a stack trace and
     * returns "%d".
     */
    static String getFormattedString(final String format, final Object... args) {
        String formatted = format;

        if (args != null && args.length != 0) {
            try {
                formatted = String.format(format, args);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return formatted;
    }

    /**
     * All SDK errors are logged under the single tag "BrameNoAd".
     */
    public static void e(final Throwable throwable, final String format, final Object... args) {
        Log.e("BrameNoAd", getFormattedString(format, args), throwable);
    }

    public static void d(final String format, final Object... args) {
        Log.d("BrameNoAd", getFormattedString(format, args));
    }

    public static void e(final String format, final Object... args) {
        Log.e("BrameNoAd", getFormattedString(format, args));
    }
}
