/*
 * Media item that carries tracking and click URL tables, each keyed first by event name and then
 * by a second key that maps to a list of URLs. getTrackingUrls flattens one event's inner table
 * into a single list. A four-slot fired flag array is set to all false at construction.
 */
package com.brameno.ad.sdk.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdMedia extends Media {

    public HashMap<String, HashMap<String, List<String>>> alltrackingUrlTable = new HashMap<String, HashMap<String, List<String>>>();
    public HashMap<String, HashMap<String, List<String>>> allVideoClicksTable = new HashMap<String, HashMap<String, List<String>>>();
    public static String RHYTHM_COMPLETION = "rhythmCompletion";
    public static String VIDEO_CLICK_THROUGH = "clickThrough";
    public static String VIDEO_CUSTOM_CLICK = "cusomtClicks";
    public HashMap<String, HashMap<String, String>> adDetails;
    public boolean[] firedTrackingUrlsArray = new boolean[4];
    private boolean custom_overlay = false;
    private boolean vcr_opt = true;
    private int landingPageBackgroundColor = -1;
    private boolean isStartAndAdAckFired = false;

    public AdMedia(String url, String title, int duration) {
        super(url, title, duration);
        resetFiredTrackingUrlsArray();
    }

    private void resetFiredTrackingUrlsArray() {
        for (int i = 0; i < firedTrackingUrlsArray.length; i++) {
            firedTrackingUrlsArray[i] = false;
        }
    }

    /**
     * Returns an empty list when the event is absent; inner entries with null or empty lists are
     * skipped. The order follows HashMap iteration, which is not defined, so callers should not
     * rely on it.
     */
    public final Iterable<String> getTrackingUrls(String event) {

        List<String> trackingUrls = new ArrayList<String>();
        HashMap<String, List<String>> trackingsTable;
        if ((trackingsTable = alltrackingUrlTable.get(event)) != null) {
            for (Map.Entry<String, List<String>> entry : trackingsTable.entrySet()) {
                List<String> dataValue;
                if ((dataValue = entry.getValue()) != null && dataValue.size() != 0) {
                    trackingUrls.addAll(dataValue);
                }
            }
        }
        return trackingUrls;
    }

}
