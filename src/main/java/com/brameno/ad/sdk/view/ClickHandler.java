package com.brameno.ad.sdk.view;

import android.net.Uri;

import com.brameno.ad.sdk.util.Util;

import java.util.HashMap;
import java.util.Set;

public final class ClickHandler {

    /**
     * Hosts are matched to these constant names exactly, case included, through valueOf, so
     * renaming a constant changes which URLs are recognised.
     */
    public enum ClickEventType {
        onAdLoaded,
        onAdLog,
        onAdPaused,
        onAdPlaying,
        onAdError,
        onAdMediaFile,
        onAdUserAcceptInvitation,
        onAdUserClose,
        onAdSkippableStateChange,
        onAdExpandedChange,
        onAdSizeChange,
        onAdDurationChange,
        onAdRemainingTimeChange,
        onAdClickThru,
        onAdVideoStart,
        onAdVideoFirstQuartile,
        onAdVideoMidpoint,
        onAdVideoThirdQuartile,
        onAdVideoComplete,
        onAdStarted,
        onAdStopped,
        onAdSkipped,
        onAdImpression,
        onAdExtVibrate,
        clickSkip,
        createTimer,
        onAdExtCountDownTimerVisible,
        onAdExtMapURLRequest,
        onAdExtUnMapURLRequest,
        onDeviceBackButtonPressed,
        onAdExtTapToSMS,
        onAdExtFireTrackingUrl,
        open,
        close,
        useCustomClose,
        expand,
        AdExpanded,
        AdUnExpanded,
        AdClosed,
        resize,
        playVideo,
        setOrientationProperties,
        available
    }

    /**
     * Both an unknown name and a null name come back as null instead of throwing, so callers test
     * for null and never handle an exception.
     */
    private static ClickEventType getCmdEvent(String event) {
        ClickEventType clickEventType = null;
        try {
            clickEventType = ClickEventType.valueOf(event);
        } catch (IllegalArgumentException ex) {
            clickEventType = null;
        } catch (NullPointerException e){
            clickEventType = null;
        }
        return clickEventType;
    }

    public static ClickEventType getEventType(String eventURL) {

        ClickEventType clickEventType = null;
        if (!Util.isNull(eventURL)) {
            Uri uri = Uri.parse(eventURL);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme != null && host != null) {
                clickEventType = getCmdEvent(host);
            }
        }
        return clickEventType;
    }

    /**
     * The "" default is returned only when Util.isNull rejects the URL; a parsed URL without the
     * parameter gives whatever getQueryParameter returns for a missing key.
     */
    public static String getQueryParameters(final String eventURL, final String param) {
        String queryParamValue = "";
        if (!Util.isNull(eventURL)) {
            queryParamValue = Uri.parse(eventURL).getQueryParameter(param);
        }
        return queryParamValue;
    }

    /**
     * For example, {a=1, b=2} gives "?a=1&b=2" in the map's iteration order, and an empty map
     * gives "". Keys and values are appended exactly as stored, with no encoding.
     */
    public static String getConvertedVpaidEventQueryString(HashMap<String, String> queryParameters) {
        StringBuilder queryString = new StringBuilder();
        int count = 0;
        for (String eventKey : queryParameters.keySet()) {
            if(count ==0){
                queryString.append("?");
            }
            count++;
            String mValue = queryParameters.get(eventKey);
            queryString.append(eventKey).append("=").append(mValue);
            // Comparing the running count with the map size puts "&" after every pair except the
            // last.
            if(count != queryParameters.size()){
                queryString.append("&");
            }
        }
        return queryString.toString();
    }

    /**
     * Returns "" rather than null when the URL is rejected or has no scheme, so callers can
     * compare without a null check.
     */
    public static String getUriScheme(String eventURL){
        String scheme = "";
        if (!Util.isNull(eventURL)){
            Uri uri = Uri.parse(eventURL);
            if(uri.getScheme() != null){
                scheme = uri.getScheme();
            }
        }
        return scheme;
    }

    /**
     * Returns "" rather than null when the URL is rejected or has no host.
     */
    public static String getHost(String eventURL){
        String host = "";
        if (!Util.isNull(eventURL)){
            Uri uri = Uri.parse(eventURL);
            if(uri.getHost() != null){
                host = uri.getHost();
            }
        }
        return host;
    }

    /**
     * Each value comes from getQueryParameter, which decodes it and keeps only the first value of
     * a repeated key; a rejected URL gives an empty map.
     */
    public static HashMap<String, String> getVpaidEventParams(String url) {
        HashMap<String, String> mParameters = new HashMap<String, String>();
        if (!Util.isNull(url)) {
            Uri uri = Uri.parse(url);
            Set<String> params = uri.getQueryParameterNames();
            for (String key : params) {
                String value = uri.getQueryParameter(key);
                mParameters.put(key, value);
            }
        }
        return mParameters;
    }
}
