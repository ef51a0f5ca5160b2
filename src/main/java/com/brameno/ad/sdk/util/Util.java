/*
 * Stateless helpers used across the SDK: device and network probes over Android system services,
 * string, URL and JSON parsing, shared-preference storage, display and orientation helpers, and
 * WebView teardown and MRAID event injection. Most methods catch their own exceptions and return
 * "", null or a default instead of throwing, so callers must check results rather than rely on
 * exceptions. The persistent state they touch is the private "SdkLitePref" preferences file; the
 * three public static fields are shared mutable values with no locking.
 */
package com.brameno.ad.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    /**
     * Public mutable statics with no synchronization; they hold null until some caller assigns
     * them.
     */
    public static String userAgent;
    public static String screenHeight;
    public static String screenWidth;

    /**
     * Returns "wifi", "4G" or "3G". It scans every network and stops at the first connected Wi-Fi
     * one, and it marks "4G" when a connected WiMAX network is seen. Otherwise it keeps the "3G"
     * default, even when nothing is connected. For example, connected WiMAX plus connected Wi-Fi
     * gives "wifi" in either order, because Wi-Fi overrides and breaks out.
     */
    public static String getNetworkType(Context context) {
        String connectionType = "3G";
        android.net.ConnectivityManager connectivityManager = null;

        try {
            connectivityManager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception ex) {
            RLog.e("NetworkConnectivity 1: %s", ex.getMessage());
        }

        if (connectivityManager != null) {
            try
            {
                // API 21 and later iterate Network handles; older releases walk getAllNetworkInfo,
                // with the same matching rules.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    NetworkInfo networkInfo;
                    for (Network mNetwork : networks) {
                        networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                            connectionType = "wifi";
                            break;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX && networkInfo.isConnected()) {
                            connectionType = "4G";
                        }
                    }
                } else {
                    NetworkInfo[] networkInfoArrays = connectivityManager.getAllNetworkInfo();
                    for (NetworkInfo networkInfo : networkInfoArrays) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                                && networkInfo.isConnected()) {
                            connectionType = "wifi";
                            break;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX && networkInfo.isConnected()) {
                            connectionType = "4G";
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                RLog.e("NetworkConnectivity 2: %s", ex.getMessage());

                // Any exception during the scan falls back to the active network's type alone. If
                // that also throws, for example with no active network, the value set so far
                // ("3G", or "4G" if WiMAX was already seen) is kept.
                try {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    int activeNetType = activeNetwork.getType();
                    if (activeNetType == android.net.ConnectivityManager.TYPE_WIFI) {
                        connectionType = "wifi";
                    } else if (activeNetType == android.net.ConnectivityManager.TYPE_WIMAX) {
                        connectionType = "4G";
                    } else {
                        connectionType = "3G";
                    }

                } catch (Exception e) {
                    RLog.e("NetworkConnectivity 3: %s", e.getMessage());
                }
            }
        }


        return connectionType;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, or "emulator" when it is null, blank or unreadable.
     * When the ID equals one fixed value, the MD5 hex of the Wi-Fi MAC address is appended as
     * "<id>_<hash>", giving a different result per MAC. Any failure in that step leaves the plain
     * ID.
     */
    public static String getUdid(Context context) {
        String deviceId = null;
        try {
            // Exceptions are swallowed and leave deviceId null, which the next check turns into
            // "emulator".
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {

        }

        if (deviceId == null || deviceId.trim().length() == 0) {
            deviceId = "emulator";
        } else if (deviceId.equalsIgnoreCase("9774d56d682e549c")) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                try {
                    WifiInfo wInfo = wifiManager.getConnectionInfo();
                    String wMac = wInfo.getMacAddress();

                    // A null or blank MAC, or a null digest, skips the suffix and returns the
                    // fixed ID unchanged.
                    if ((wMac != null) && (wMac.trim().length() != 0)) {
                        String wHashCode = createMD5Digest(wMac);

                        if ((wHashCode != null) && (wHashCode.trim().length() != 0)) {
                            deviceId = String.format("%s_%s", deviceId, wHashCode);
                        }
                    }
                } catch (Exception ex) {
                    RLog.d("getUdid ex: %s", ex);
                }
            }
        }

        return deviceId;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or null for null or blank input or when hashing throws.
     */
    private static String createMD5Digest(String s) {
        String computedDigest = null;
        if (s != null && s.trim().length() > 0) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(s.getBytes());
                byte[] digest = messageDigest.digest();
                StringBuilder messageDigestHex = new StringBuilder();
                for (byte aByte : digest) {
                    // Formatter renders a byte as unsigned two-digit hex, so byte -1 becomes "ff"
                    // and byte 10 becomes "0a".
                    messageDigestHex.append(String.format("%02x", aByte));
                }
                computedDigest = messageDigestHex.toString();
            } catch (Throwable t) {
                Log.w("BrameNoAd", RLog.getFormattedString("Error while using MD5 algorithm"), t);
            }
        }

        return computedDigest;
    }

    /**
     * Treats null, whitespace-only text and the exact text "null" as empty; "NULL" and " null " do
     * not match the last test and count as present.
     */
    public static boolean isNull(String value) {
        return value == null || value.trim().length() == 0 || value.equals("null");
    }

    /**
     * Percent-encodes as UTF-8 and turns the '+' that URLEncoder emits for spaces into %20; a
     * literal '+' is already %2B, so "a b+c" becomes "a%20b%2Bc". Input that isNull rejects,
     * including "null", gives "".
     */
    public static String urlEncode(String sendData) {
        String encodedData = "";
        if (!isNull(sendData)) {
            try {
                encodedData = URLEncoder.encode(sendData, "UTF-8");
                encodedData = encodedData.replace("+", "%20");
            } catch (final UnsupportedEncodingException e) {
                RLog.e(e, "Failed to encode %s", sendData);
            }
        }
        return encodedData;
    }

    /**
     * Returns null for isNull input or for text that is not a JSON object; parse errors are logged
     * at debug level only.
     */
    public static JSONObject getJsonObjectFromString(String jsonString) {
        JSONObject jsonObject = null;
        try {
            if (!Util.isNull(jsonString)) {
                jsonObject = new JSONObject(jsonString);
            }
        } catch (JSONException e) {
            RLog.d("getJsonObjectFromString JSONException: %s", e);
        }
        return jsonObject;
    }

    /**
     * commit() writes synchronously and returns only after the write finishes, so the calling
     * thread waits for the disk write.
     */
    public static void writeToSharedPref(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" both for a missing key and for a stored empty string, so callers cannot tell the
     * two apart.
     */
    public static String readFromSharedPref(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("SdkLitePref", Context.MODE_PRIVATE);
        String value = preferences.getString(key, "");
        return value;
    }

    /**
     * Reads line by line in the platform default charset and joins the lines without separators,
     * so "a\nb" becomes "ab". An IOException part-way returns what was read so far, and the stream
     * is left open.
     */
    public static String convertStreamToString(InputStream stream) {
        String str = "";
        try {
            InputStreamReader isReader = new InputStreamReader(stream);
            StringBuilder sb = new StringBuilder();
            BufferedReader bufferReader = new BufferedReader(isReader);
            try {
                for (String currentLine = bufferReader.readLine(); currentLine != null; currentLine = bufferReader
                        .readLine()) {
                    sb.append(currentLine);
                }
            } catch (IOException e) {
                RLog.d("convertStreamToString IOException: %s", e);
            }
            str = sb.toString();
        } catch (NoSuchElementException e) {
            RLog.e(" ==================convertStreamToString ======= " + stream);
        }

        return str;
    }

    /**
     * Returns null only when getResources() yields null.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = null;
        Resources res = context.getResources();
        if (res != null) {
            metrics = res.getDisplayMetrics();
        }

        return metrics;
    }

    /**
     * The context must be an Activity, since any other Context fails the cast with
     * ClassCastException; the result is the default display's size as reported by Display.getSize.
     */
    public static Point getDisplaySize(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * True when any network reports State.CONNECTED. Before Lollipop it checks getAllNetworkInfo,
     * and on later releases it queries each Network. A null manager, array or entry counts as not
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected = false;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
                if (networkInfo != null) {
                    for (int i = 0; i < networkInfo.length; i++) {
                        if (networkInfo[i] != null) {
                            if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                                isNetworkConnected = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            if (connectivityManager != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    if (networks != null) {
                        for (int i = 0; i < networks.length; i++) {
                            Network network = networks[i];
                            if (network != null) {
                                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                                if (networkInfo != null) {
                                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                                        isConnected = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            isNetworkConnected = isConnected;
        }

        return isNetworkConnected;

    }

    /**
     * Returns the operator name reported by TelephonyManager, or "" when the service is
     * unavailable or the call throws.
     */
    public static String getCarrierName(Context context) {
        String carrierName = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null) {
                carrierName = manager.getNetworkOperatorName();
            }
        } catch (Exception e) {
            RLog.e("getCarrierName ex:", e);
        }
        return carrierName;
    }

    /**
     * Sets WebView contents debugging to false on API 19 and later; on earlier releases nothing is
     * called.
     */
    public static void enableChromeDebugging() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
    }

    /**
     * Builds "Manufacturer Model", or only the capitalized model when the model already starts
     * with the manufacturer, using a case-sensitive prefix test. For example, ("acme", "X1") gives
     * "Acme X1" and ("Acme", "Acme X1") gives "Acme X1".
     */
    public static String getDeviceName() {
        String deviceName = "";
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                deviceName = capitalize(model);
            } else {
                deviceName = capitalize(manufacturer) + " " + model;
            }
        } catch (Exception e) {
            RLog.e("getDeviceName ex:", e);
        }

        return deviceName;
    }

    /**
     * Returns the default locale's toString form, such as "en_US".
     */
    public static String getDeviceLanguage() {
        String language = "";
        try {
            language = Locale.getDefault().toString();
        } catch (Exception e) {
            RLog.e("getDeviceLanguage ex:", e);
        }

        return language;
    }

    /**
     * Upper-cases only the first character, so "lg" gives "Lg"; isNull inputs give "".
     */
    private static String capitalize(String s) {
        String capitalizedString = "";
        if (!isNull(s)) {
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                capitalizedString = s;
            } else {
                capitalizedString = Character.toUpperCase(first) + s.substring(1);
            }
        }

        return capitalizedString;
    }

    /**
     * Size class LARGE or XLARGE counts as "tablet", and SMALL, NORMAL or UNDEFINED as "phone";
     * the result is "" only if reading the configuration throws.
     */
    public static String getDeviceType(Context context) {
        String deviceType = "";
        try {
            deviceType = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
        } catch (Exception e) {
            RLog.e("getDeviceType ex:", e);
        }

        return deviceType;
    }

    /**
     * Any value other than ORIENTATION_PORTRAIT, including undefined, reports "landscape".
     */
    public static String getOrientation(Context context) {
        String orientation = "";
        try {
            orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        } catch (Exception e) {
            RLog.e("getOrientation ex:", e);
        }
        return orientation;
    }

    /**
     * Scales by densityDpi/160 and truncates toward zero: 10 dp at 480 dpi gives 30 px, and 1.5 dp
     * at 240 dpi gives 2 (2.25 truncated).
     */
    public static int convertDpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Looks up the manifest entry for the activity's own class; returns null when the package
     * manager does not know that component.
     */
    public static ActivityInfo getActivityInfo(Activity context) {
        ActivityInfo info = null;

        try {
            final PackageManager pManager = context.getPackageManager();
            info = pManager.getActivityInfo(new ComponentName(context, context.getClass()), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return info;
    }

    /**
     * Returns the manifest screenOrientation, or SCREEN_ORIENTATION_UNSPECIFIED if the activity
     * cannot be looked up.
     */
    public static int getActivityOrientation(Activity context) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        final ActivityInfo info = getActivityInfo(context);
        if (info != null) {
            orientation = info.screenOrientation;
        }

        return orientation;
    }

    /**
     * Only exact lowercase "landscape" or "portrait" match; anything else, including null or
     * "Portrait", yields NONE.
     */
    public static MraidOrientation parseOrientation(final String str) {
        MraidOrientation orientation = MraidOrientation.NONE;
        if ("landscape".equals(str)) {
            orientation = MraidOrientation.LANDSCAPE;
        } else if ("portrait".equals(str)) {
            orientation = MraidOrientation.PORTRAIT;
        }
        return orientation;
    }

    /**
     * The context must be an Activity or the cast throws; a null context passes the cast and is
     * skipped by the check.
     */
    public static void lockActivityOrientation(final Context context, int orientation) {
        final Activity activity = (Activity) context;
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Accepts "yes" and "1" in any case, then defers to Boolean.parseBoolean, which accepts only
     * "true" ignoring case. So "YES" and "True" give true, while "no", "0" and " yes" give false.
     */
    public static boolean parseBooleanValue(String value) {
        if (value == null)
            return false;
        else if ((value.compareToIgnoreCase("yes") == 0) || (value.compareToIgnoreCase("1") == 0))
            return true;
        else
            return Boolean.parseBoolean(value);
    }

    /**
     * Tears the web view down in order: clears history and cache (disk files included), loads
     * about:blank, detaches child views, frees memory before API 19, then destroys it. The
     * instance must not be used afterwards.
     */
    public static void cleanWebView(WebView webview) {
        if (webview != null) {
            webview.clearHistory();
            webview.clearCache(true);
            webview.loadUrl("about:blank");
            webview.removeAllViews();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webview.freeMemory();
            }

            // destroy() comes last because each earlier call needs a live WebView.
            webview.destroy();
        }
    }

    /**
     * True only when the key exists and holds a JSONArray; a null object, missing key or any other
     * value type gives false.
     */
    public static boolean jsonHasArray(JSONObject json, String arrayName) {
        boolean hasArray = false;

        try {
            if (json != null) {
                if (json.has(arrayName)) {
                    if (json.get(arrayName) instanceof JSONArray) {
                        hasArray = true;
                    }
                }
            }
        } catch (JSONException e) {
            RLog.d("jsonHasArray json exception: %s", e);
        } catch (Exception e) {
            RLog.d("jsonHasArray exception: %s", e);
        }

        return hasArray;
    }

    /**
     * Fires an MRAID event on the ad's page, e.g. "ready" gives mraid.internal.fireEvent('ready', []).
     */
    public static void injectClientLevelMraidCallback(String name, JSONArray args, ValueCallback<String> callback, WebView webView) {
        // A null WebView makes the call a no-op, and the callback is never invoked.
        if (webView != null) {
            // args is rendered through JSONArray.toString, so an empty array becomes []; as with
            // any WebView call, this must run on the view's UI thread.
            webView.evaluateJavascript(String.format("mraid.internal.fireEvent('%s', %s)", name, args), callback);
        }
    }
}
