package com.brameno.ad.sdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Takes the JVM's http and https proxy settings out of the way for the SDK's requests and puts
 * them back afterwards.
 */
public final class ProxySettings {

    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    /**
     * null means nothing is saved. It is non-null only between bypassProxy and restoreProxy.
     */
    private static HashMap<String, String> savedProperties = null;

    /**
     * Saves and clears the proxy properties; a second call before restoreProxy keeps the first
     * saved values.
     */
    public static synchronized void bypassProxy(Context context, BrameNoAd brameNoAd) {
        if (savedProperties == null) {
            savedProperties = new HashMap<>();
            for (String property : PROPERTIES) {
                // A property that was unset stays unset after restore, because null values are
                // skipped there.
                savedProperties.put(property, System.getProperty(property));
                System.clearProperty(property);
            }
        }
    }

    public static synchronized void restoreProxy(Context context, BrameNoAd brameNoAd) {
        if (savedProperties != null) {
            for (String property : PROPERTIES) {
                String value = savedProperties.get(property);
                if (value != null) {
                    System.setProperty(property, value);
                }
            }
            // Cleared so that the next bypass saves the values current at that time.
            savedProperties = null;
        }
    }
}
