/*
 * Turns JSON strings held in the shared config map of a RhythmAdParameters into typed fields on
 * that same object: ad type, animation display, fullscreen flag, mediation URLs, per-event
 * tracking lists and per-host VAST tracking headers. setAdType finds the ad type by matching the
 * "placement" config value against each type's placement list in "adMediationTypes".
 * setAdMediation calls setAdType only when no type is set yet, then reads that type's
 * animationDisplay and defaults before building the mediation list for it.
 * setMediationTypeDefaults writes back into the shared map, so later reads can see the type's
 * defaults. Some methods catch JSONException and report it, while others let it reach the caller.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmConfigObjectHelper {
    /**
     * Filled only by setUiHashMap with raw config strings keyed by their config key.
     */
    HashMap<String, String> uiHashMap = new HashMap<String, String>();
    RhythmAdParameters rhythmAdParameters = null;
    RhythmConfigHelper rhythmConfigHelper = null;
    /**
     * Holds the same map instance as rhythmAdParameters.configKeyValuePairs, because the
     * constructor copies the reference, so puts made here are visible through the parameters
     * object too.
     */
    private HashMap<String, Object> configKeyValuePairs = null;

    public RhythmConfigObjectHelper(RhythmConfigHelper rhythmConfigHelper, RhythmAdParameters rhythmAdParameters) {
        this.rhythmAdParameters = rhythmAdParameters;
        this.rhythmConfigHelper = rhythmConfigHelper;
        // A null rhythmAdParameters makes this line throw NullPointerException, so the helper
        // cannot be built without one.
        this.configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
    }

    final String getValue(String key) {
        Object value = configKeyValuePairs.get(key);
        // Missing keys and null values both come back as "", so callers test results with
        // Util.isNull instead of checking for null; any non-string value is turned into its
        // toString form, so an Integer 5 becomes "5".
        return value != null ? value.toString() : "";
    }

    @SuppressWarnings("unchecked")
    final void setAdType() throws JSONException {
        String adTypes = getValue("adMediationTypes");
        if (!Util.isNull(adTypes)) {
            // Expects an object whose keys are ad type names, each holding an object; a value that
            // is not an object makes getJSONObject throw, and the exception reaches the caller.
            JSONObject jsonObject = new JSONObject(adTypes);
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                JSONObject adTypeObject = jsonObject.getJSONObject(key);
                if (Util.jsonHasArray(adTypeObject, "placement")) {
                    JSONArray placementArray = adTypeObject.getJSONArray("placement");
                    // Types with no placement array, or an empty one, are never candidates.
                    if (!Util.isNull(key) && placementArray != null && placementArray.length() > 0) {
                        // If several types list the placement, the one iterated last wins. Nothing
                        // here clears adType, so with no match it keeps its earlier value.
                        setAdType(key, placementArray);
                    }
                }
            }
        }
        RLog.d("Ad Type : " + RhythmAdParameters.getValidString(rhythmAdParameters.adType));
    }

    private void setAdType(String adType, JSONArray placementArray) throws JSONException {
        // Nothing happens without a "placement" config value. Only that value is trimmed, not the
        // array entries, and the match ignores case: config "Preroll " against ["preroll"] under
        // key "video" sets adType to "video".
        if (configKeyValuePairs.get("placement") != null) {
            String placement = configKeyValuePairs.get("placement").toString().trim();
            for (int i = 0; i < placementArray.length(); i++) {
                String jsonVal = placementArray.getString(i);
                if (jsonVal.equalsIgnoreCase(placement)) {
                    rhythmAdParameters.adType = adType;
                }
            }
        }
    }

    final void setUiHashMap(String key) throws JSONException {
        String val = getValue(key);
        if (!Util.isNull(val)) {
            // A repeated key overwrites the earlier entry, while an empty value leaves any earlier
            // entry in place.
            uiHashMap.put(key, val);
        }
    }

    @SuppressWarnings("unchecked")
    final void setTracking(String key) {
        String tracking = getValue(key);
        if (!Util.isNull(tracking)) {
            try {
                // The config value must be a JSON array of objects; the config key is recorded on
                // each result as its trackingLevel.
                JSONArray trackingJsonArray = new JSONArray(tracking);
                if (trackingJsonArray.length() > 0) {
                    for (int i = 0; i < trackingJsonArray.length(); i++) {
                        JSONObject obj = trackingJsonArray.getJSONObject(i);
                        if (obj != null) {
                            Tracking track = new Tracking();
                            if (obj.has("name")) {
                                track.name = obj.getString("name");
                            }

                            if (obj.has("url")) {
                                String trackingURL = obj.getString("url");

                                if (obj.has("post")) {
                                    track.post = obj.getString("post");
                                }

                                if (obj.has("post_data")) {
                                    track.post_data = obj.getString("post_data");
                                }

                                // An entry whose url is missing or empty is skipped after name,
                                // post and post_data have been read, so those reads only matter
                                // for entries that have a url.
                                if (!Util.isNull(trackingURL)) {
                                    if (obj.has("type")) {
                                        track.type = obj.getString("type");
                                    }
                                    track.url = trackingURL;
                                    track.trackingLevel = key;
                                    if (obj.has("timeIntervalSec")) {
                                        track.timeInterval = obj.getString("timeIntervalSec");
                                    }

                                    if (obj.has("headers")) {
                                        // Header values are flattened into a String map by
                                        // getHeaders.
                                        JSONObject headers = obj.getJSONObject("headers");
                                        if (headers != null) {
                                            track.headers = getHeaders(headers);
                                        }
                                    }

                                    RLog.d("Tracking timeInterval  : " + track.timeInterval);
                                    RLog.d("Tracking headers  : " + track.headers);
                                    RLog.d("Tracking type  : " + track.type);
                                    RLog.d("Tracking level  : " + track.trackingLevel);

                                    // Each event gets its own copy of the entry, holding that
                                    // event's name.
                                    if (Util.jsonHasArray(obj, "event")) {
                                        // Only entries that have both a url and an "event" array
                                        // end up in the tracking map.
                                        JSONArray event = obj.getJSONArray("event");
                                        for (int j = 0; j < event.length(); j++) {
                                            String eventKey = event.getString(j);
                                            track = track.clone();
                                            track.event = eventKey;
                                            // The map is keyed by event name, so entries from
                                            // separate setTracking calls pile up in one list per
                                            // event: "impression" listed under both the "ad" and
                                            // "creative" keys gives a list of two Tracking objects
                                            // with different trackingLevel values.
                                            HashMap<String, ArrayList<Tracking>> trackHashMap = rhythmAdParameters.getTrackingHashMap();
                                            ArrayList<Tracking> trackArrayList = new ArrayList<Tracking>();
                                            if (trackHashMap.containsKey(eventKey)) {
                                                trackArrayList = trackHashMap.get(eventKey);
                                            }
                                            // The list is the one already stored for this event
                                            // when there is one, otherwise a new list; either way
                                            // it is then stored under the event name in
                                            // trackingHashMap.
                                            trackArrayList.add(track);
                                            if (trackArrayList != null) {
                                                rhythmAdParameters.trackingHashMap.put(eventKey, trackArrayList);
                                            } else {
                                                rhythmAdParameters.trackingHashMap = new HashMap<String, ArrayList<Tracking>>();
                                                rhythmAdParameters.trackingHashMap.put(eventKey, trackArrayList);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                // A JSON error stops the rest of the array from being read, but entries added
                // before it stay in the tracking map.
                RLog.d("setTracking json exception: " + e);
                if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                    BrameNoAd brameNoAd = rhythmAdParameters.mBrameNoAd;
                    brameNoAd.reportException(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> getHeaders(JSONObject headersObject) throws JSONException {
        // Builds a new map with one entry per key of the object, so {"A":"1","B":"2"} gives {A=1,
        // B=2} and an empty object gives an empty map.
        HashMap<String, String> headers = new HashMap<String, String>();
        String headerKey;
        Iterator<String> iterator = headersObject.keys();
        while (iterator.hasNext()) {
            headerKey = iterator.next();
            String headerVal = headersObject.getString(headerKey);
            headers.put(headerKey, headerVal);
        }
        return headers;
    }

    final void setAdMediation() throws JSONException {
        ArrayList<AdMediation> adMediationUrlArray = new ArrayList<AdMediation>();
        String adMediation = "";
        // An ad type that is already set is kept, and placement matching runs only when it is
        // empty.
        if (Util.isNull(RhythmAdParameters.getValidString(rhythmAdParameters.adType))) {
            setAdType();
        }

        String adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);

        // Both steps read adType, so they must run after it has been resolved. Defaults are
        // written into the config map before "adMediation" is read, so a type's defaults can
        // affect the value read below.
        setAnimationDisplay();
        setMediationTypeDefaults();

        adMediation = getValue("adMediation");

        if (!Util.isNull(adMediation)) {
            JSONObject jsonObject = new JSONObject(adMediation);

            // With no ad type, adMediationUrls is left as it was instead of being replaced.
            if (!Util.isNull(adType)) {
                // With an ad type but no array for it, the empty list built above replaces
                // adMediationUrls.
                if (Util.jsonHasArray(jsonObject, adType)) {
                    JSONArray adMediationArray = jsonObject.getJSONArray(adType);
                    for (int i = 0; i < adMediationArray.length(); i++) {
                        AdMediation adMediationUrl = new AdMediation();
                        JSONObject adMediationUrlObj = adMediationArray.getJSONObject(i);
                        if (adMediationUrlObj != null) {
                            if (adMediationUrlObj.has("name")) {
                                adMediationUrl.name = adMediationUrlObj.getString("name");
                            }

                            if (adMediationUrlObj.has("url")) {
                                adMediationUrl.url = adMediationUrlObj.getString("url");
                                RLog.d("AdMediation url macro replaced: " + adMediationUrl.url);
                            }

                            if (adMediationUrlObj.has("headers")) {
                                JSONObject headers = adMediationUrlObj.getJSONObject("headers");
                                if (headers != null) {
                                    adMediationUrl.headers = getHeaders(headers);
                                    RLog.d("AdMediation headers: " + adMediationUrl.headers);
                                }
                            }

                        }
                        // Each array element adds one entry even when name or url is missing, so
                        // list positions follow the array order:
                        // {"video":[{"name":"a","url":"u"}]} with adType "video" gives a single
                        // entry named "a".
                        adMediationUrlArray.add(adMediationUrl);
                    }

                }
                rhythmAdParameters.adMediationUrls = adMediationUrlArray;
            }
            RLog.d("AdMediationUrls : " + rhythmAdParameters.getAdMediationUrls().toString());
        }

    }

    final private void setAnimationDisplay() {
        try {
            String animationDisplay = "";
            String adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);
            String adMediationTypes = getValue("adMediationTypes");

            if (!Util.isNull(adMediationTypes)) {
                JSONObject adMediationTypesObject = new JSONObject(adMediationTypes);
                if (adMediationTypesObject.has(adType)) {
                    JSONObject adTypeObject = adMediationTypesObject.getJSONObject(adType);

                    if (adTypeObject != null) {
                        if (adTypeObject.has("animationDisplay")) {
                            animationDisplay = adTypeObject.getString("animationDisplay");
                        }
                    }
                }
            }
            // Always overwrites the field, with "" when the config, the type or the key is
            // missing; only a JSONException skips this and keeps the old value.
            rhythmAdParameters.animationDisplay = animationDisplay;

        } catch (JSONException e) {
            RLog.d("setAnimationDisplay json exception: " + e);
            if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                BrameNoAd brameNoAd = rhythmAdParameters.mBrameNoAd;
                brameNoAd.reportException(e);
            }

        }
    }

    @SuppressWarnings("unchecked")
    private void setMediationTypeDefaults() {
        try {
            String adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);

            String adMediationTypes = getValue("adMediationTypes");
            if (!Util.isNull(adMediationTypes)) {
                JSONObject jObj = new JSONObject(adMediationTypes);
                if (jObj.has(adType)) {
                    JSONObject adObj = jObj.getJSONObject(adType);
                    if (adObj != null) {
                        if (adObj.has("defaults")) {
                            JSONObject defaultObj = adObj.getJSONObject("defaults");
                            Iterator<String> iterator = defaultObj.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                String val = defaultObj.getString(key);
                                // Defaults never override values the app set itself.
                                if (!Util.isNull(val) && !rhythmAdParameters.getAppHashMap().containsKey(key)) {
                                    configKeyValuePairs.put(key, val);
                                }
                            }
                        }
                    }
                }
            }

            // Runs whether or not defaults were found, so a fullscreen value already in the config
            // map is copied too; a JSONException above skips this step.
            if (configKeyValuePairs.containsKey("fullscreen")) {
                String isFullscreen = configKeyValuePairs.get("fullscreen").toString();
                rhythmAdParameters.isFullscreen = isFullscreen;
                RLog.d("fullscreen: " + rhythmAdParameters.isFullscreen());
            }

        } catch (JSONException e) {
            RLog.d("setMediationTypeDefaults json exception: " + e);
            if (rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                BrameNoAd brameNoAd = rhythmAdParameters.mBrameNoAd;
                brameNoAd.reportException(e);
            }

        }

    }

    @SuppressWarnings("unchecked")
    final void setVastTrackingHeaders() throws JSONException {
        // Filled as config key → (host → Headers) and assigned to the parameters object at the
        // end.
        HashMap<String, HashMap<String, Headers>> vastTrackingHeadersMap = new HashMap<String, HashMap<String, Headers>>();
        Headers headerObject = null;
        String vastTrackingHeaders = getValue("vastTrackingHeaders");
        JSONObject vastTrackingHeaderObject = new JSONObject();
        if (!Util.isNull(vastTrackingHeaders)) {
            JSONObject vastTrackingHeaderJsonObject = new JSONObject(vastTrackingHeaders);

            Iterator<String> iterator = vastTrackingHeaderJsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Keys whose value is not an array are skipped and get no entry in the result.
                if (Util.jsonHasArray(vastTrackingHeaderJsonObject, key)) {
                    HashMap<String, Headers> hostWithHeaders = new HashMap<String, Headers>();
                    JSONArray hostHeaderArray = vastTrackingHeaderJsonObject.getJSONArray(key);
                    JSONArray hostsArray = new JSONArray();
                    for (int i = 0; i < hostHeaderArray.length(); i++) {
                        JSONObject hostsObj = new JSONObject();
                        JSONObject hostHeaderObject = hostHeaderArray.getJSONObject(i);
                        if (hostHeaderObject != null) {
                            String host;
                            // Each array element gets its own Headers object, so hosts never share
                            // header maps.
                            headerObject = new Headers();
                            if (hostHeaderObject.has("host")) {
                                host = hostHeaderObject.getString("host");
                                headerObject.host = host;
                                if (hostHeaderObject.has("headers")) {
                                    String headers = hostHeaderObject.getString("headers");
                                    if (!Util.isNull(headers)) {
                                        // The header value is read as a string and parsed again as
                                        // a JSON object before being flattened by getHeaders.
                                        headerObject.vastTrackingHeaders = getHeaders(new JSONObject(headers));
                                        // A host is mapped only when its headers are non-empty. If
                                        // the same host appears twice under one key, the later
                                        // element replaces the earlier one.
                                        hostWithHeaders.put(host, headerObject);

                                    }
                                }

                                hostsObj.put("host", host);
                                hostsObj.put("headers", headerObject.vastTrackingHeaders);
                                hostsArray.put(hostsObj);
                            }
                        }
                    }

                    // Every array-valued key gets an entry, even when no host qualified and its
                    // map is empty.
                    vastTrackingHeadersMap.put(key, hostWithHeaders);
                    vastTrackingHeaderObject.put(key, hostsArray);
                }
            }

            // The whole map is replaced only when the config value is present, so
            // {"impression":[{"host":"h1","headers":{"X":"1"}}]} yields impression → h1 → Headers
            // holding {X=1}; with no config value the earlier map stays.
            rhythmAdParameters.vastTrackingHeaders = vastTrackingHeadersMap;
            RLog.d("vastTrackingHeaders Macro Replaced : " + rhythmAdParameters.vastTrackingHeaders.toString());
        }
    }
}
