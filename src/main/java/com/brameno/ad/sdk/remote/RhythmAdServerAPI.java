/*
 * Builds and sends the SDK's HTTP traffic: ad requests, direct URL loads and event tracking pings,
 * plus the device and app parameters that go with them. getUrlConnection opens a connection and
 * applies the adMediation headers, or only a default User-Agent. AdRequestRunnable and
 * directLoadUrl then connect it and pass the body to processResponse, which feeds a parser that
 * holds this instance. executeTrackingUrl queues each ping on JobRunner and builds its URL and
 * headers under a static lock. addSDKSettings fills sdkSettingsHashmap, which must be assigned
 * first, just as context must be.
 */
package com.brameno.ad.sdk.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.parser.RhythmAdResponseParser;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.UUID;

public final class RhythmAdServerAPI {
    private Context context;
    public AdMediation adMediation = null;
    public RhythmAdServerInterface rhythmAdServerInterface;
    private RhythmAdResponseParser rhythmAdResponseParser;
    public RhythmLocationManager rhythmLocationTracker;
    /**
     * When false, setRequestProperty empties the adMediation.headers map itself, so only the
     * default User-Agent is sent; directLoadUrl sets it to false and nothing here sets it back.
     */
    public boolean useHeaders = true;
    /**
     * Sent as the "encoding" value in sdkSettingsHashmap.
     */
    private final String GZIP = "gzip";
    public RhythmAdParameters rhythmAdParameters = null;
    /**
     * Must be assigned before addSDKSettings runs; its first put on a null map throws outside any
     * catch.
     */
    public HashMap<String, String> sdkSettingsHashmap;
    /**
     * Static, so one advertising id and its opt-out flag fetched on any instance are reused by
     * every later instance without asking Play services again.
     */
    private static String googlePlayServicesId = "";
    /**
     * Static, so tracking jobs from every instance take turns expanding macros and building
     * headers; the network calls happen after the lock is released.
     */
    static Object TrackEventLock = new Object();
    /**
     * Stays false until a Play services lookup succeeds, and is cached together with
     * googlePlayServicesId.
     */
    private static Boolean isLimitAdTrackingEnabled = false;

    /**
     * Leaves context and rhythmAdParameters null; reportException copes with that, but
     * addSDKSettings needs a context.
     */
    public RhythmAdServerAPI() {
    }

    public RhythmAdServerAPI(Context context, RhythmAdParameters rhythmAdParameters) {
        this.context = context;
        this.rhythmAdParameters = rhythmAdParameters;
    }

    /**
     * Goes to the rhythmAdServerInterface field, which must be set; the request paths report to
     * the callback passed to them instead.
     */
    public final void dataNotLoaded(NoAdReason noAdReason) {
        rhythmAdServerInterface.dataNotLoaded(noAdReason);
    }

    /**
     * Returns without scheduling anything when the URL is null; otherwise the ping runs later on
     * JobRunner and its outcome is only logged.
     */
    public final void executeTrackingUrl(final String event, final String trackingUrl, final HashMap<String, String> headerhashmap, final RhythmAdServerInterface rhythmAdServerInterface, final HashMap<String, String> mediationHashmap) {
        if (null == trackingUrl) {
            return;
        }

        JobRunner.instance.submit(new Runnable() {

            @Override
            public void run() {
                String replacedTrackingUrl = "";
                HttpURLConnection trackingConnection = null;
                try {
                    synchronized (TrackEventLock) {
                        RLog.d("Event " + event + " has the TrackEventLock lock");
                        // A new helper is built for each event and reads rhythmAdParameters as
                        // they are when the job runs, not when it was queued.
                        RhythmConfigHelper rhythmConfigHelper = new RhythmConfigHelper(rhythmAdParameters);

                        // The URL is expanded with the flag true and the header values below with
                        // false; mediationHashmap feeds both.
                        replacedTrackingUrl = rhythmConfigHelper.getMacroReplacedInTrackingUrl(trackingUrl, true, mediationHashmap);
                        URL url = new URL(replacedTrackingUrl);
                        trackingConnection = (HttpURLConnection) url.openConnection();
                        // Allows ten seconds to connect; no read timeout is set on tracking
                        // connections.
                        trackingConnection.setConnectTimeout(10000);
                        HashMap<String, String> finalHeaders = headerhashmap == null ? null : new HashMap<String, String>(headerhashmap);
                        // A copy of the caller-supplied map takes the macro-replaced values, so the
                        // config's own values stay for later requests.
                        if (headerhashmap == null || headerhashmap.isEmpty()) {
                            // A null or empty caller map yields only the default User-Agent, which
                            // still passes through macro replacement below.
                            finalHeaders = getDefaultHeaders();
                        }
                        // Header values may contain macros too; the copy is updated in place
                        for (String fieldName : finalHeaders.keySet()) {
                            String value = rhythmConfigHelper.getMacroReplacedInTrackingUrl(finalHeaders.get(fieldName), false, mediationHashmap);
                            finalHeaders.put(fieldName, value);
                            trackingConnection.setRequestProperty(fieldName, value);
                        }

                        RLog.d(replacedTrackingUrl + "\n" + finalHeaders.toString());
                        RLog.d("======Event tracking headers =================== " + finalHeaders);
                        RLog.d("Event " + event + " is releasing the TrackEventLock lock");
                    }
                    // A failure anywhere in the block leaves trackingConnection null or unconnected;
                    // the finally block tolerates both.
                    trackingConnection.connect();
                    // Sends the request and waits for the status, which is only logged; the
                    // response body is never read.
                    int responseCode = trackingConnection.getResponseCode();

                    RLog.d("Tracking URL Response code" + responseCode + " - " + replacedTrackingUrl);

                } catch (IOException e) {
                    // I/O failures are only logged; any other exception is also sent to
                    // reportException.
                    RLog.e(e, "Error executeTrackingUrl %s", replacedTrackingUrl);
                } catch (Exception e) {
                    RLog.e(e, "AdServer error");
                    reportException(e);
                } finally {
                    try {
                        if (null != trackingConnection)
                            trackingConnection.disconnect();
                    } catch (Exception ex) {
                        RLog.e(ex, "AdServer error");
                        reportException(ex);
                    }
                }
            }
        });

    }

    /**
     * The parser is created on first use and reused for every later response on this instance; an
     * IOException from parsing goes to the caller, which reports AD_SERVER_ERROR.
     */
    final void processResponse(InputStream inputStream) throws IOException {
        if (rhythmAdResponseParser == null) {
            rhythmAdResponseParser = new RhythmAdResponseParser(this);
        }
        rhythmAdResponseParser.parse(inputStream);
    }

    /**
     * Opens the connection without connecting, so headers can still be added; on IOException it
     * reports AD_SERVER_ERROR to the given callback and returns null, which both callers check.
     */
    protected final URLConnection getUrlConnection(final String url, RhythmAdServerInterface rhythmAdServerInterface) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            setRequestProperty(connection, url);
        } catch (IOException e) {
            RLog.e(e, "Error loading %s", url);
            RLog.e(e, "AdServer error");
            rhythmAdServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
        }
        return connection;
    }

    /**
     * Sets no headers at all when adMediation is null. For example, headers {"X-A": "1"} with
     * useHeaders false are cleared in the shared map, so this request and every later one send
     * only User-Agent. Both branches then copy each entry onto the connection in the same way.
     */
    private void setRequestProperty(URLConnection urlConnection, String url) throws IOException {
        if (adMediation != null) {
            HashMap<String, String> headers = adMediation.headers;
            if (!useHeaders && headers != null)
                headers.clear();
            RLog.d("======admediation headers=================== " + headers);

            if (headers == null || headers.isEmpty()) {
                headers = getDefaultHeaders();
                RLog.d(url + "\n" + headers.toString());

                for (String fieldName : headers.keySet()) {
                    urlConnection.setRequestProperty(fieldName, headers.get(fieldName));
                }

            } else {
                RLog.d(url + "\n" + headers.toString());
                for (String fieldName : headers.keySet()) {
                    urlConnection.setRequestProperty(fieldName, headers.get(fieldName));
                }
            }
        }
    }

    private void addTrackOptOut() {
        sdkSettingsHashmap.put("trackOptOut", String.valueOf(isLimitAdTrackingEnabled));
    }

    /**
     * Fills sdkSettingsHashmap and overwrites earlier values; cacheBuster and sdkAdRequestId are
     * new on each call. It can block on the Play services lookup. On the main thread that lookup
     * throws IllegalStateException, which is caught, and googleAdId is then left out.
     */
    public final void addSDKSettings() {
        String appName = "";
        sdkSettingsHashmap.put("bundleId", context.getPackageName());
        sdkSettingsHashmap.put("userAgent", Util.userAgent);
        sdkSettingsHashmap.put("networkType", Util.getNetworkType(context));
        sdkSettingsHashmap.put("cache_control", "no-transform");
        sdkSettingsHashmap.put("encoding", GZIP);
        sdkSettingsHashmap.put("deviceLanguage", Util.getDeviceLanguage());
        sdkSettingsHashmap.put("sdkVersion", BrameNoAd.getSDKVersion());
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (null != applicationInfo) {
                try {
                    // A labelRes of 0, or a missing resource, throws and is caught, leaving
                    // appName empty for the fallbacks below: first the PackageManager label, then
                    // the package name.
                    appName = context.getString(applicationInfo.labelRes);
                } catch (Exception ex) {
                    RLog.d("addSDKSettings appName ex: " + ex);
                }
                if (appName.isEmpty())
                    appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
            }
            if (appName.isEmpty())
                appName = context.getPackageName();

        } catch (Exception e) {
            // Any failure here keeps whatever appName was found so far, which may be empty.
            RLog.d("addSDKSettings ex: " + e);
            reportException(e);
        }

        sdkSettingsHashmap.put("appName", appName);

        sdkSettingsHashmap.put("screenWidth", Util.screenWidth);
        sdkSettingsHashmap.put("screenHeight", Util.screenHeight);
        sdkSettingsHashmap.put("carrierName", Util.getCarrierName(context));
        sdkSettingsHashmap.put("platform", "Android");
        // Math.random() is below 1, so the value runs from 0 to 9999999; for example, 0.12345678
        // gives 1234567.8, which floors to 1234567.
        sdkSettingsHashmap.put("cacheBuster", String.valueOf(Math.round(Math.floor(Math.random() * 10000000))));

        //System level params
        sdkSettingsHashmap.put("osVersion", String.valueOf(Build.VERSION.RELEASE));
        sdkSettingsHashmap.put("deviceModel", Util.getDeviceName());
        sdkSettingsHashmap.put("deviceType", Util.getDeviceType(context));
        sdkSettingsHashmap.put("orientation", Util.getOrientation(context));
        sdkSettingsHashmap.put("interceptProxy", "true");

        String sdkAdRequestId = "";
        try {
            sdkAdRequestId = UUID.randomUUID().toString();
        } catch (Exception e) {
            RLog.e("randomUUID ex:", e);
        }

        sdkSettingsHashmap.put("sdkAdRequestId", sdkAdRequestId);

        // Add location
        try {
            // Both coordinates must be non-zero, so a fix with latitude or longitude exactly 0 is
            // left out; a NullPointerException from a null tracker is caught below.
            if (rhythmLocationTracker.getLatitude() != 0.0 && rhythmLocationTracker.getLongitude() != 0.0) {
                sdkSettingsHashmap.put("lat", String.valueOf(rhythmLocationTracker.getLatitude()));
                sdkSettingsHashmap.put("lon", String.valueOf(rhythmLocationTracker.getLongitude()));
            }
        } catch (Exception ex) {
            RLog.d("addSdkLatLong ex: " + ex);
        }

        // Get Unique device Id [ANDROID ID]
        String androidId = Util.getUdid(context);
        sdkSettingsHashmap.put("androidId", androidId);
        // Marks the Android ID as the identifier; it is replaced by "2" below when a Google ad id
        // is known.
        sdkSettingsHashmap.put("idType", "3");

        // Add User tracking opt out
        addTrackOptOut();
        sdkSettingsHashmap.put("trackOptOut", String.valueOf(isLimitAdTrackingEnabled));

        // Get Google Advertisement ID
        getGoogleAdId();
        // googleAdId is added only when an id is cached; the opt-out key is written again
        // afterwards so it matches the flag fetched by getGoogleAdId.
        if (!Util.isNull(googlePlayServicesId)) {
            sdkSettingsHashmap.put("googleAdId", googlePlayServicesId);
            sdkSettingsHashmap.put("idType", "2");
        }

        // Add User tracking opt out
        addTrackOptOut();
    }

    /**
     * Queries Play services only while no id is cached; a failed lookup leaves the id empty, so
     * the next call tries again, and each failure goes to reportException.
     */
    private void getGoogleAdId() {
        AdvertisingIdClient.Info adInfo = null;
        // Skips the lookup once an id is cached; isLimitAdTrackingEnabled is cached with it.
        if (Util.isNull(googlePlayServicesId)) {
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IllegalStateException e) {
                reportException(e);
                RLog.e("AdvertisingIdclient IllegalStateException");
            } catch (GooglePlayServicesRepairableException e) {
                reportException(e);
                RLog.e("AdvertisingIdclient GooglePlayServicesRepairableException");
            } catch (IOException e) {
                reportException(e);
                RLog.e("AdvertisingIdclient IOException");
            } catch (GooglePlayServicesNotAvailableException e) {
                reportException(e);
                RLog.e("AdvertisingIdclient GooglePlayServicesNotAvailableException");
            } catch (Exception e) {
                reportException(e);
                RLog.e("AdvertisingIdclient Exception");
            }
            try {
                if (adInfo != null) {
                    // The id and its opt-out flag are stored together in static fields, so later
                    // instances reuse both.
                    googlePlayServicesId = adInfo.getId();
                    isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                }
            } catch (Exception e) {
                reportException(e);
                // Resets both values, so an id is never left without its matching flag.
                googlePlayServicesId = "";
                isLimitAdTrackingEnabled = false;
            }
        }

    }

    /**
     * Returns a fresh map on each call, so callers may change it freely.
     */
    private static HashMap<String, String> getDefaultHeaders() {
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("User-Agent", Util.userAgent);
        return headerMap;
    }

    /**
     * Runs synchronously on the calling thread and turns off mediation headers for this request
     * and every later one. A null URL does nothing and reports nothing.
     */
    public final void directLoadUrl(String url, RhythmAdServerInterface rhythmAdServerInterface) {
        useHeaders = false;
        if (url != null) {
            HttpURLConnection urlConnection = null;
            try {
                BufferedInputStream inputStream = null;
                urlConnection = (HttpURLConnection) getUrlConnection(url, rhythmAdServerInterface);
                // getUrlConnection has already reported the failure
                if (urlConnection == null)
                    return;
                urlConnection.connect();
                // Unlike AdRequestRunnable, this opens the body before checking the status.
                // HttpURLConnection throws an IOException here for error statuses, which reports
                // AD_SERVER_ERROR; any other status is parsed.
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                int responseCode = urlConnection.getResponseCode();
                RLog.d("Response Code: " + responseCode);
                processResponse(inputStream);
            } catch (IOException e) {
                RLog.e(e, "Error loading %s", url);
                RLog.e(e, "AdServer error");
                rhythmAdServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
            } finally {
                if (null != urlConnection)
                    urlConnection.disconnect();
            }
        }
    }

    /**
     * Skips reporting when rhythmAdParameters or its mBrameNoAd is null.
     */
    private void reportException(Exception ex) {
        if (null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd)
            rhythmAdParameters.mBrameNoAd.reportException(ex);
    }

}
