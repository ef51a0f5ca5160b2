/*
 * Mutable record of one tracking entry, made of public string fields and a header map, with a
 * shallow clone for copying.
 */
package com.brameno.ad.sdk.config;

import java.util.HashMap;

public final class Tracking implements Cloneable {

    public String event;
    public String name;
    public String timeInterval;
    public String type;
    public String trackingLevel;
    public String url;
    public HashMap<String, String> headers;
    public String post_data;
    public String post;

    @Override
    public Tracking clone() {
        try {
            // Object.clone copies field references, so the copy shares the same headers map with
            // the original.
            return (Tracking) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached because the class implements Cloneable; wrapping in AssertionError
            // keeps clone free of checked exceptions.
            throw new AssertionError(e);
        }
    }

}
