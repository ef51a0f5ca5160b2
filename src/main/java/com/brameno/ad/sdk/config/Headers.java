/*
 * Holds a host string and a map of VAST tracking header names to values.
 */
package com.brameno.ad.sdk.config;

import java.util.HashMap;

public final class Headers {

    public String host;
    public HashMap<String, String> vastTrackingHeaders;
}
