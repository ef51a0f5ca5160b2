/*
 * Holds config state shared across the SDK: the raw master and app JSON strings, parsed maps,
 * URLs, timing values and the owning BrameNoAd. The fields are public and written directly by
 * other classes; for example, ServerConfigAPI stores the fetched JSON strings here. Several
 * collections are created lazily by their getters, so callers always get a non-null collection.
 * isFullscreen fills an empty value from the adMediationTypes entry in configKeyValuePairs.
 */
package com.brameno.ad.sdk.settings;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmAdParameters {
    public String adTagsUrl;
    public ArrayList<AdMediation> adMediationUrls;
    public HashMap<String, String> appHashMap;
    public String adType;
    public double configVersion;
    public HashMap<String, Object> configKeyValuePairs;
    public String masterConfigJsonstring;
    public HashMap<String, String> sdkHashMap;
    public double adRequestTimeOut;
    public HashMap<String, String> defaultsHashMap;
    public HashMap<String, ArrayList<Tracking>> trackingHashMap;
    public HashMap<String, HashMap<String, Headers>> vastTrackingHeaders;
    public double nextConfigRequestTimeInterval;
    public String animationDisplay;
    public String iframeTrackingDelegateUrl;
    public String isFullscreen;
    public String appConfigJsonString;
    public int wrapperLevels;
    public String trackingUrl;
    public HashMap<String, String> uiHashMap;
    public String masterConfigUrl;
    public String appConfigUrl;
    public boolean isAdInProcess;
    public String vpaidTemplateUrl;
    public String customVpaidUrl;
    public String vastVpaidJs;
    public int tapExpireTime = 0;
    /**
     * May be null; ServerConfigAPI checks it before applying the proxy bypass and before reporting
     * exceptions.
     */
    public BrameNoAd mBrameNoAd = null;

    public RhythmAdParameters(BrameNoAd brameNoAd) {
        this.mBrameNoAd = brameNoAd;
    }

    /**
     * Returns "" whenever Util.isNull accepts the input, and the input itself otherwise; for
     * example, null becomes "".
     */
    public static String getValidString(String str) {
        return Util.isNull(str) ? "" : str;
    }

    /**
     * The new map is stored in the field, so later calls return the same instance and entries
     * added by callers persist.
     */
    public final HashMap<String, String> getAppHashMap() {
        if (this.appHashMap == null) {
            this.appHashMap = new HashMap<>();
        }
        return this.appHashMap;
    }

    public final ArrayList<AdMediation> getAdMediationUrls() {
        if (this.adMediationUrls == null) {
            this.adMediationUrls = new ArrayList<>();
        }
        return this.adMediationUrls;
    }

    public final HashMap<String, String> getUiHashMap() {
        if (this.uiHashMap == null) {
            this.uiHashMap = new HashMap<>();
        }
        return this.uiHashMap;
    }

    public final HashMap<String, ArrayList<Tracking>> getTrackingHashMap() {
        if (this.trackingHashMap == null) {
            this.trackingHashMap = new HashMap<>();
        }
        return this.trackingHashMap;
    }

    /**
     * The lookup runs only when the field is non-null and empty; a null field skips it. Example:
     * with adType "video" and adMediationTypes {"video":{"defaults":{"fullscreen":"true"}}}, the
     * field becomes "true", which is then parsed by Util.parseBooleanValue. A found value is kept
     * in the field, so later calls skip the lookup.
     */
    public final boolean isFullscreen() {
        // An empty value is filled in from the "defaults" of the current ad type in the mediation config
        if (this.isFullscreen != null && this.isFullscreen.isEmpty() && this.configKeyValuePairs != null && this.configKeyValuePairs.containsKey("adMediationTypes")) {
            Object obj = this.configKeyValuePairs.get("adMediationTypes");
            if (obj != null) {
                try {
                    // The stored value is rendered with toString and parsed again, so it must
                    // print as a JSON object keyed by ad type.
                    String str = obj.toString();
                    if (!Util.isNull(str)) {
                        JSONObject jsonObject = new JSONObject(str);
                        // A null adType becomes "", so the has check is made with the empty key.
                        String validString = getValidString(this.adType);
                        JSONObject adTypeObject;
                        if (jsonObject.has(validString) && (adTypeObject = jsonObject.getJSONObject(validString)) != null && adTypeObject.has("defaults")) {
                            JSONObject defaults = adTypeObject.getJSONObject("defaults");
                            if (defaults != null && defaults.has("fullscreen")) {
                                this.isFullscreen = defaults.getString("fullscreen");
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON the field stays empty and the parse is still attempted on
                    // the empty value.
                    RLog.d("isFullscreen JSONException: " + e);
                }
            }
        }
        return Util.parseBooleanValue(this.isFullscreen);
    }

    /**
     * Creates the map on first use; put replaces any earlier value stored under the same key.
     */
    public final void setConfigKeyValuePairs(String str, Object obj) {
        if (this.configKeyValuePairs == null) {
            this.configKeyValuePairs = new HashMap<>();
        }
        this.configKeyValuePairs.put(str, obj);
    }

    /**
     * A null argument becomes an empty map, so the field is non-null afterwards; a non-null map is
     * stored by reference, not copied.
     */
    public final void setConfigKeyValuePairs(HashMap<String, Object> hashMap) {
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        this.configKeyValuePairs = hashMap;
    }

    public static void initializeHashMap(HashMap<String, String> hashMap) {
        if (hashMap == null) {
            new HashMap<>();
        }
    }
}
