package com.brameno.ad.sdk.config;

import java.util.HashMap;

/**
 * Plain holder for one tracking entry; every field is a string, so time interval and post flags
 * stay unparsed here.
 */
public final class Tracking {

    public String event;
    public String name;
    public String timeInterval;
    public String type;
    public String trackingLevel;
    public String url;
    public HashMap<String, String> headers;
    public String post_data;
    public String post;

}
