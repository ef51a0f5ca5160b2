/*
 * Turns a JSON array of display tracking entries into a map keyed by trimmed bridgeAuthority,
 * keeping only entries whose scheme is mraid or vpaid. Parsing uses this instance's own fields as
 * carry-over state, so always, bridgeScheme and bridgeAuthority from one entry persist into later
 * entries that omit them. Each kept entry becomes a new instance holding the current always flag
 * and its own url list. A later entry with the same authority replaces the earlier one.
 */
package com.brameno.ad.sdk.events;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses display tracking entries, one value per bridge authority.
 */
public final class DisplayEventTracking {

    private String bridgeScheme;
    private String bridgeAuthority;
    public boolean always;
    public boolean isFired;
    public ArrayList<String> urls;

    public final HashMap<String, DisplayEventTracking> getDisplayTracking(JSONArray displayEventJsonArray, BrameNoAd brameNoAd) {
        HashMap<String, DisplayEventTracking> displayEventTrackingHashMap = new HashMap<String, DisplayEventTracking>();
        try {
            for (int entryIndex = 0; entryIndex < displayEventJsonArray.length(); entryIndex++) {
                JSONObject trackingEventsJSONObject = displayEventJsonArray.getJSONObject(entryIndex);
                if (trackingEventsJSONObject != null) {
                    if (trackingEventsJSONObject.has("always")) {
                        // Only the exact string "true" sets true, so "TRUE" or "yes" sets false;
                        // an entry without the key keeps the previous entry's value.
                        always = trackingEventsJSONObject.getString("always").equals("true");
                    }
                    if (trackingEventsJSONObject.has("bridgeScheme")) {
                        bridgeScheme = trackingEventsJSONObject.getString("bridgeScheme").trim();
                    }
                    // An entry without bridgeScheme reuses the previous entry's scheme, and is
                    // skipped if no entry has set one yet.
                    if (!"mraid".equals(bridgeScheme) && !"vpaid".equals(bridgeScheme)) {
                        continue;
                    }
                    // Taking only bridge schema we support
                    if (trackingEventsJSONObject.has("bridgeAuthority")) {
                        // An entry without bridgeAuthority is filed under the authority of the
                        // last entry that had one.
                        bridgeAuthority = trackingEventsJSONObject.getString("bridgeAuthority");
                    }
                    // These fields are overwritten for each kept entry, and the new entry receives
                    // the same list object held in urls.
                    isFired = false;
                    urls = new ArrayList<String>();

                    // A missing or non-array url value leaves the entry with an empty list rather
                    // than skipping it.
                    if (Util.jsonHasArray(trackingEventsJSONObject, "url")) {
                        JSONArray jsonArray = trackingEventsJSONObject.getJSONArray("url");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            urls.add(jsonArray.getString(i));
                        }
                    }
                    DisplayEventTracking entry = new DisplayEventTracking();
                    entry.always = always;
                    entry.urls = urls;
                    displayEventTrackingHashMap.put(bridgeAuthority.trim(), entry);
                }
            }
        } catch (JSONException jsonException) {
            // A JSONException stops the loop, but entries parsed before it are still returned;
            // reporting is skipped when no ad instance is given.
            if (null != brameNoAd) {
                brameNoAd.reportException(jsonException);
            }
        }
        return displayEventTrackingHashMap;
    }

}
