/*
 * Plain data holder for one mediation entry: a name, a URL and a map of request headers.
 */
package com.brameno.ad.sdk.config;

import java.util.HashMap;

public final class AdMediation {

    public String name;
    public String url;
    public HashMap<String, String> headers;
}
