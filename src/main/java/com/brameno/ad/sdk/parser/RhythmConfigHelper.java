/*
 * Builds the effective ad configuration by merging sdk values, application values, config defaults
 * and variable candidates into the config key/value map held by RhythmAdParameters, then resolving
 * bracketed macros such as [key] throughout that map. parseConfigSettings drives the merge in a
 * fixed order: sdk, app, defaults, variables, then macro replacement. It then copies selected
 * results into RhythmAdParameters through a RhythmConfigObjectHelper built in initValues. Macro
 * resolution centres on getMacroReplaced, which substitutes variables, per-mediation value
 * mappings and config values, and is reused for tracking URLs and app config URLs. The maps are
 * shared with RhythmAdParameters by reference, so initValues must run before any lookup.
 */
package com.brameno.ad.sdk.parser;

import android.text.TextUtils;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmConfigHelper {

    /**
     * The config map itself, not a copy, so puts here are seen through rhythmAdParameters until
     * getMacroReplacedInTrackingUrl swaps in a clone.
     */
    private HashMap<String, Object> configKeyValuePairs = null;
    /**
     * Replaced in initValues by the application and sdk maps from rhythmAdParameters; their values
     * may be null, and null is substituted as empty text in URLs.
     */
    private HashMap<String, String> appHashMap = new HashMap<String, String>();
    private HashMap<String, String> sdkHashMap = new HashMap<String, String>();
    /**
     * Key-set views taken in initValues; as views they reflect later puts into the maps they were
     * taken from.
     */
    private Set<String> configKeyValuePairsSet = null;
    private Set<String> appHashMapKeySet = null;
    private Set<String> sdkHashMapKeySet = null;

    /**
     * Per-mediation macro overrides filled by doValueMappingForAdMediation from
     * deviceType/orientation and valueMapping entries. getMacroReplaced consults them only while
     * useValueMappedHashMap is true, and both are reset around each mediation.
     */
    private HashMap<String, String> valueMappedUserAndSdKHashMap = new HashMap<String, String>();
    private boolean useValueMappedHashMap = false;

    private RhythmConfigObjectHelper rhythmConfigObjectHelper = null;
    /**
     * Macro names that getMacroReplaced leaves in place and isMacroReplaced treats as resolvable;
     * filled by parseConfigSettings, so empty for a helper that never ran it.
     */
    private ArrayList<String> vpaidEventMacros = new ArrayList<String>();
    RhythmAdParameters rhythmAdParameters = null;
    private ConfigParser configParser = null;

    /**
     * configParser is read at the end of parseConfigSettings to notify the server config listener.
     */
    public RhythmConfigHelper(RhythmAdParameters rhythmAdParameters, ConfigParser parser) {
        this.rhythmAdParameters = rhythmAdParameters;
        configParser = parser;
    }

    /**
     * Leaves configParser unset; getMacroReplacedInTrackingUrl and getAppConfigUrlMacroReplaced do
     * not read it.
     */
    public RhythmConfigHelper(RhythmAdParameters rhythmAdParameters) {
        this.rhythmAdParameters = rhythmAdParameters;
    }

    /**
     * To initialize all the instance variables.
     */
    protected final void initValues() {
        // Must run before the other methods, since the key sets and the object helper are null
        // until then; rerunning it rebinds every field to the maps rhythmAdParameters currently
        // holds.
        configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
        appHashMap = rhythmAdParameters.getAppHashMap();
        // The sdk map is passed to RhythmAdParameters.initializeHashMap before it is captured, so
        // sdkHashMap reflects whatever that call sets.
        RhythmAdParameters.initializeHashMap(rhythmAdParameters.sdkHashMap);
        sdkHashMap = rhythmAdParameters.sdkHashMap;

        configKeyValuePairsSet = configKeyValuePairs.keySet();
        appHashMapKeySet = appHashMap.keySet();
        sdkHashMapKeySet = sdkHashMap.keySet();

        // The object helper receives this instance, and parseConfigSettings reads its results back
        // through it.
        rhythmConfigObjectHelper = new RhythmConfigObjectHelper(this, rhythmAdParameters);
    }


    /**
     * gets configKeyValuePairs value
     *
     * @param key
     * @return value
     */
    final String getValue(String key) {
        // Returns the empty string for a null key, a missing key or a null value, so callers test
        // results with Util.isNull; non-string values such as a JSONObject come back in serialized
        // form.
        final String value = "";
        if (!Util.isNull(key) && configKeyValuePairs.containsKey(key)) {
            Object obj = configKeyValuePairs.get(key);
            if (null != obj) {
                return configKeyValuePairs.get(key).toString();
            }
        }
        return value;
    }

    final String getAppConfigUrlMacroReplaced(String url) {
        if (!Util.isNull(url)) {
            for (String key : appHashMapKeySet) {
                String macro = convertToMacroFormat(key);
                String replaceWith = appHashMap.get(key);
                // Null map values are substituted as empty text.
                if (replaceWith == null) {
                    replaceWith = "";
                }
                String replacedUrl = null;
                if (url.contains(macro)) {
                    replacedUrl = url.replace(macro, replaceWith);
                }
                // A result that Util.isNull rejects is discarded and url keeps its previous text.
                if (!Util.isNull(replacedUrl)) {
                    url = replacedUrl;
                }
            }

            for (String key : sdkHashMapKeySet) {
                String macro = convertToMacroFormat(key);
                String replaceWith = sdkHashMap.get(key);
                if (replaceWith == null) {
                    replaceWith = "";
                }
                String replacedUrl = null;
                if (url.contains(macro)) {
                    replacedUrl = url.replace(macro, replaceWith);
                }
                if (!Util.isNull(replacedUrl)) {
                    url = replacedUrl;
                }
            }
            url = getMacroReplaced(url, false);
        }
        return url;
    }

    /**
     * Adds the entries of "defaultValues" for keys that have no value yet.
     *
     * @throws JSONException
     */
    private void addDefaultValues() throws JSONException {
        // defaultValues holds a JSON object as text. Each entry fills its key only when the config
        // has no value or an empty one, so sdk and app values merged earlier win; defaults
        // {"wrapperLevels":"3"} set wrapperLevels only if it is empty. getString turns numeric
        // JSON values into text.
        String defaultValueString = getValue("defaultValues");
        if (!Util.isNull(defaultValueString)) {
            JSONObject defaultValuesObject = new JSONObject(defaultValueString);
            Iterator<String> keyIterator = defaultValuesObject.keys();
            if (null != keyIterator) {
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    String value = defaultValuesObject.getString(key);
                    String userValue = "";
                    if (configKeyValuePairs.containsKey(key)) {
                        userValue = getValue(key);
                    }
                    if (Util.isNull(userValue)) {
                        configKeyValuePairs.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * Sets each variable to the first of its candidate values whose macros can be resolved.
     *
     * @throws JSONException
     */
    private void addVariables() throws JSONException {
        // Each variable maps to a JSON array of candidate values; isMacroReplaced tries them in
        // order and the loop stops at the first accepted one. Entries that are not arrays are
        // ignored.
        String variablesString = getValue("variables");
        if (!Util.isNull(variablesString)) {
            JSONObject variablesObject = new JSONObject(variablesString);
            Iterator<String> keyIterator = variablesObject.keys();
            if (null != keyIterator) {
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    if (Util.jsonHasArray(variablesObject, key)) {
                        JSONArray valuesArray = variablesObject.getJSONArray(key);
                        for (int i = 0; i < valuesArray.length(); i++) {
                            String value = valuesArray.getString(i);
                            if (isMacroReplaced(key, value)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The map is handed to rhythmAdParameters and read back, so later steps work on whatever
        // map it now holds.
        rhythmAdParameters.setConfigKeyValuePairs(configKeyValuePairs);
        configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
    }

    /**
     * Tries one candidate for a variable and stores it when accepted: the candidate must contain a
     * vpaid event macro, or the macro of a config key whose value is non-empty. With variables
     * {"zip":["[userZip]","00000"]} and userZip "123", the first candidate is stored. If userZip
     * is empty, "00000" contains no macro and is rejected too, so zip stays empty.
     */
    private boolean isMacroReplaced(String key, String value) {
        boolean isReplaced = false;
        // Clearing first makes a candidate that refers to the variable itself see an empty value,
        // and leaves the variable empty when every candidate is rejected.
        configKeyValuePairs.put(key, "");
        for (String configKey : configKeyValuePairsSet) {
            Object topLevelObject = configKeyValuePairs.get(configKey);
            String topLevelValue = null;
            if (null == topLevelObject) {
                RLog.d("configKeyValuePairs with key " + configKey + " had a null value");
            } else {
                topLevelValue = topLevelObject.toString();
                String macro = convertToMacroFormat(configKey);
                // The loop does not stop early; every config key is examined, but one match is
                // enough to accept the candidate.
                if ((isPresentInVpaidEventTracking(value)) || (value.trim().contains(macro.trim()) && !Util.isNull(topLevelValue))) {
                    isReplaced = true;
                }
            }
        }
        if (isReplaced) {
            configKeyValuePairs.put(key, value);
        }
        return isReplaced;
    }

    /**
     * Reports whether value contains any vpaid event macro in bracket form, such as "[eventName]".
     */
    private boolean isPresentInVpaidEventTracking(String value) {
        boolean isVpaidSpecialMacro = false;
        for (int i = 0; i < vpaidEventMacros.size(); i++) {
            String macro = convertToMacroFormat(vpaidEventMacros.get(i));
            if (value.contains(macro)) {
                isVpaidSpecialMacro = true;
                break;
            }
        }
        return isVpaidSpecialMacro;
    }

    /**
     * Map hashmap values .Maps development value to sdk specific value..
     *
     * @param valueMapping :
     * @throws JSONException
     */
    private void mapHashMapValues(JSONObject valueMapping) throws JSONException {
        // For each mapped key present in the config, the config's current value selects the
        // replacement. valueMapping {"gender":{"male":"m"}} with gender "male" maps gender to "m".
        // Keys absent from the config and values without a mapping are skipped.
        Iterator<String> keys = valueMapping.keys();
        if (null != keys) {
            while (keys.hasNext()) {
                String key = keys.next();
                String userValue;
                if (configKeyValuePairs.containsKey(key)) {
                    userValue = getValue(key);
                } else {
                    continue;
                }
                // A mapping entry that is not a JSON object throws JSONException out to the
                // caller.
                JSONObject keyValues = valueMapping.getJSONObject(key);
                if (null != keyValues && keyValues.has(userValue)) {
                    // An existing entry wins, so deviceType/orientation mappings stored earlier
                    // for the same mediation are not overwritten.
                    if (valueMappedUserAndSdKHashMap.containsKey(key) == false) {
                        String value = keyValues.getString(userValue);
                        valueMappedUserAndSdKHashMap.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * Re-reads the maps via initValues, then swaps configKeyValuePairs for a shallow clone.
     * additionalParams therefore override config values for this call without being written into
     * the map held by rhythmAdParameters. The field keeps pointing at the clone until initValues
     * runs again.
     */
    public final String getMacroReplacedInTrackingUrl(String url, boolean urlEncode, HashMap<String, String> additionalParams) {
        initValues();
        final HashMap<String, Object> clonedMap = (HashMap<String, Object>) configKeyValuePairs.clone();
        configKeyValuePairs = clonedMap;
        if (additionalParams != null) {
            final Set<String> additionalParamsKeySet = additionalParams.keySet();
            for (String key : additionalParamsKeySet) {
                clonedMap.put(key, additionalParams.get(key));
            }
        }
        return getMacroReplaced(url, urlEncode);
    }


    /**
     * Macro's are retrieved from application and replaced by actual value.
     *
     * @param url       needing to be replaced with macro.
     * @param urlEncode true when value needs to be encoded.
     * @return the url after replacing macro with actual value
     */
    private String getMacroReplaced(String url, boolean urlEncode) {
        // Works in two passes. First, each variable's stored value replaces its macro; that value
        // is often itself a macro, which the second pass resolves. For example, "a=[zip]" with zip
        // "[userZip]" and userZip "123" becomes "a=[userZip]", then "a=123". Any exception is
        // reported and the URL is returned as far as it got.
        try {
            String configValue = "";
            String variablesValue = getValue("variables");

            if (!Util.isNull(variablesValue)) {
                JSONObject variablesObject = new JSONObject(variablesValue);
                Iterator<String> keyIterator = variablesObject.keys();
                if (null != keyIterator) {
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        String macro = convertToMacroFormat(key);

                        if (configKeyValuePairs.containsKey(key) && url.contains(macro)) {
                            configValue = configKeyValuePairs.get(key).toString();
                            url = url.replace(macro, configValue);
                        }
                    }
                }
            }
            // The URL is split on '[' and each part up to its first ']' is taken as a key.
            // "h?w=[adWidth]&h=[adHeight]" yields parts "h?w=", "adWidth]&h=" and "adHeight]",
            // giving keys "h?w=", "adWidth" and "adHeight". Text before the first bracket is
            // looked up too, but normally matches no key.
            if (url.contains("[") && url.contains("]")) {
                String[] urlParts = url.split("\\[");
                for (int i = 0; i < urlParts.length; i++) {
                    // Reset per key so checkConfigKeyValuePairs substitutes empty text when the
                    // stored value is null.
                    configValue = "";
                    String queryValue = urlParts[i];
                    final String[] queryValueArray = queryValue.split("\\]");
                    int queryValueLength = queryValueArray.length;
                    if (queryValueLength > 0) {
                        final String key = queryValueArray[0];
                        String macro = convertToMacroFormat(key);
                        // Vpaid event macros such as [eventName] are left in the URL for later
                        // substitution.
                        if (vpaidEventMacros.contains(key)) {
                            continue;
                        }

                        // Mapped values are applied before config values, so once the macro is
                        // gone the config lookup below finds nothing left to replace for it.
                        if (!Util.isNull(key) && useValueMappedHashMap && valueMappedUserAndSdKHashMap.containsKey(key)) {
                            String mappedValue = valueMappedUserAndSdKHashMap.get(key);
                            if (urlEncode) {
                                mappedValue = Util.urlEncode(mappedValue);
                            }
                            url = url.replace(macro, mappedValue);
                        }

                        url = checkConfigKeyValuePairs(macro, key, configValue, urlEncode, url);

                        // lockedKeys is reparsed for every key. Any key listed there, whatever its
                        // value, has macros still left after the config lookup removed, so a
                        // locked key with no config value leaves no bracket text behind.
                        String lockedKeysValues = getValue("lockedKeys");
                        if (!Util.isNull(lockedKeysValues)) {
                            final JSONObject lockedKeysObject = new JSONObject(lockedKeysValues);
                            if (!Util.isNull(key) && lockedKeysObject.has(key) && !vpaidEventMacros.contains(key)) {
                                url = url.replace(macro, "");
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            if(rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), ex);
            }
        }
        return url;
    }

    /**
     * Replaces every occurrence of macro with the config value for key, URL-encoding it when
     * asked; a key absent from the config leaves url untouched. value enters as the caller's
     * fallback text and is used when the stored value is null.
     */
    private String checkConfigKeyValuePairs(String macro, String key, String value, boolean urlEncode, String url) {
        if (!Util.isNull(key) && configKeyValuePairs.containsKey(key)) {
            Object topLevelObject = configKeyValuePairs.get(key);
            if (null == topLevelObject) {
                RLog.d("configKeyValuePairs with key " + key + " had a null value");
            } else {
                value = topLevelObject.toString();
            }

            // vpaidEventParameters is always inserted raw, even into URLs that otherwise get
            // encoding.
            if (key.equals("vpaidEventParameters")) {
                urlEncode = false;
            }

            // For adWidth and adHeight, a digits-only default under
            // adMediationTypes[placement].defaults overrides the config value; placement "banner"
            // with defaults {"adWidth":"320"} yields 320. Any failure along that path is reported
            // and the config value kept, including a stored adMediationTypes that is not a
            // JSONObject.
            if (key.equals("adWidth") || key.equals("adHeight")) {
                try {
                    String placement = appHashMap.get("placement");
                    if (!Util.isNull(placement)) {
                        JSONObject lowerLevelObject1 = (JSONObject) configKeyValuePairs.get("adMediationTypes");
                        if (null != lowerLevelObject1) {
                            if (lowerLevelObject1.has(placement)) {
                                JSONObject lowerLevelObject2 = lowerLevelObject1.getJSONObject(placement);
                                if (null != lowerLevelObject2) {
                                    if (lowerLevelObject2.has("defaults")) {
                                        JSONObject defaultsObject = lowerLevelObject2.getJSONObject("defaults");
                                        if (null != defaultsObject) {
                                            if (defaultsObject.has(key)) {
                                                String defaultVal = defaultsObject.getString(key);
                                                if (!Util.isNull(defaultVal)) {
                                                    // isDigitsOnly accepts only digit characters, so
                                                    // defaults such as "320.5" or "-1" are ignored.
                                                    if (TextUtils.isDigitsOnly(defaultVal)) {
                                                        value = defaultVal;
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception ex) {
                    if(rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                        rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), ex);
                    }
                }
            }

            if (urlEncode) {
                value = Util.urlEncode(value);
            }
            url = url.replace(macro, value);
        }
        return url;
    }

    /**
     * Wraps a trimmed key in brackets, so " adWidth " gives "[adWidth]"; a key that already
     * contains '[' is returned unchanged and untrimmed.
     */
    private static String convertToMacroFormat(String key) {
        String macro = key;
        if (!key.contains("[")) {
            macro = "[" + key.trim() + "]";
        }
        return macro;
    }

    /**
     * Adds the sdk parameters to configKeyValuePairs.
     */
    private void addSDKSettings() {
        // Copies every sdk value into the config unconditionally, overwriting what it had; this
        // runs before addAppSettings so application values can still override.
        for (String key : sdkHashMapKeySet) {
            String value = sdkHashMap.get(key);
            configKeyValuePairs.put(key, value);
        }
    }

    /**
     * Adds application parameters configKeyValuePairs.
     *
     * @throws JSONException
     */
    private void addAppSettings() throws JSONException {
        // Application values pass a validity check for layout keys, then overwrite the config
        // unless the config value is non-empty and either the key is locked or the app value is
        // empty.
        final String lockedKeyValues = getValue("lockedKeys");
        JSONObject lockedKeysObject = null;
        if (!Util.isNull(lockedKeyValues)) {
            lockedKeysObject = new JSONObject(lockedKeyValues);

        }

        for (String key : appHashMapKeySet) {
            String value = appHashMap.get(key);
            String userValue = "";
            boolean isValidKey = true;
            switch (key) {
                case "closeDisplayButtonPosition":
                case "skipButtonPosition":
                case "countDownTimerPosition":
                    // Positions must be JSON objects keyed by right, top, left or bottom with
                    // pixel or percent values, such as {"right":"10px","top":"5%"}.
                    isValidKey = isValidJson(value, "(\\d+(%|px))", "(right|top|left|bottom)");
                    break;
                case "closeDisplayButtonSize":
                case "skipButtonSize":
                case "countDownTimerSize":
                    // Sizes accept only width or height in pixels, so {"width":"50%"} is rejected.
                    isValidKey = isValidJson(value, "(\\d+(px))", "(width|height)");
                    break;
                case "fullscreen":
                case "closeDisplayButtonVisible":
                case "skipButtonVisible":
                case "countDownTimerVisible":
                case "allowDeviceBackButtonPress":
                    // Flags accept true, false, yes, no or a pixel or percent amount, matched
                    // against the whole value.
                    isValidKey = doesMatch("(\\d+(%|px)|true|false|yes|no)", value);
                    break;
                default:
                    break;
            }
            RLog.d(" ===========app developer=====  " + key + " is valid " + isValidKey);
            // Invalid values are skipped entirely, so the config keeps its own value for that key.
            if (isValidKey) {

                boolean isLockedKey = false;
                if (configKeyValuePairs.containsKey(key)) {

                    userValue = getValue(key);
                }
                if (null != lockedKeysObject && lockedKeysObject.has(key)) {
                    String lockedKeyVal = lockedKeysObject.getString(key);
                    // Only the exact text "yes" locks a key here, whereas getMacroReplaced treats
                    // any key listed in lockedKeys as locked.
                    isLockedKey = lockedKeyVal.equals("yes");
                }
                // The app value is used when the config value is empty, or when both are non-empty
                // and the key is not locked; a non-empty config value with an empty app value is
                // kept.
                if (Util.isNull(userValue.trim()) || (!Util.isNull(userValue.trim()) && !Util.isNull(value) && !isLockedKey)) {
                    String valueToUse;

                    // Visibility-like flags are normalised to "true" or "false". If either side
                    // matches false, no or an amount, the result is "false", so app "yes" with
                    // config "no" gives "false".
                    if (key.equals("closeDisplayButtonVisible") ||
                            key.equals("skipButtonVisible") ||
                            key.equals("countDownTimerVisible") ||
                            key.equals("allowDeviceBackButtonPress")) {
                        String commonRegex = "(\\d+(%|px)|false|no)";
                        if (doesMatch(commonRegex, value) || doesMatch(commonRegex, userValue)) {
                            valueToUse = "false";
                        } else {
                            valueToUse = "true";
                        }

                        RLog.d(" =========== value priority================ " + commonRegex + " , " + value);

                    } else {
                        valueToUse = value;
                    }
                    configKeyValuePairs.put(key, valueToUse);
                }
            }
        }
    }

    /**
     * Resolves macros in every config value except variables, lockedKeys and keys defined as
     * variables, which getMacroReplaced substitutes on demand; adMediation gets its per-mediation
     * rebuild instead. Write-backs only overwrite keys that already exist, which is no structural
     * change, so iterating the key set stays valid.
     */
    private void replaceMacrosInConfigSettings() throws JSONException {
        for (String key : configKeyValuePairsSet) {
            boolean isVariable = false;
            if (key.equals("variables") || key.equals("lockedKeys")) {
                continue;
            }

            String variablesValue = getValue("variables");
            if (!Util.isNull(variablesValue)) {
                JSONObject variablesObject = new JSONObject(variablesValue);
                isVariable = variablesObject.has(key);
            }
            if (!isVariable) {
                if (key.equals("adMediation")) {
                    doValueMappingForAdMediation(key);
                } else {
                    Object topLevelObject = configKeyValuePairs.get(key);
                    String topLevelValue = getTopLevelValue(key);
                    replaceAllMacros(topLevelObject, topLevelValue, key);
                }
            }
        }
        // Hands the updated map back so rhythmAdParameters holds the resolved values.
        rhythmAdParameters.setConfigKeyValuePairs(configKeyValuePairs);
    }

    /**
     * Merges the sdk, app, default and variable values into the config, replaces its macros
     * and fills the ad parameters from the result.
     *
     * @throws JSONException
     */
    protected final void parseConfigSettings() throws JSONException {
        // Full parse entry point; initValues first rebinds the fields to the current maps.
        initValues();

        RLog.d("\nSDK hashmap : " + sdkHashMap.toString());
        RLog.d("APP hashmap : " + appHashMap.toString());

        // The vpaid event names are registered as macros to keep and given placeholder config
        // values. isMacroReplaced then accepts candidates that use them, and getMacroReplaced
        // leaves them for later substitution.
        vpaidEventMacros.add("eventName");
        vpaidEventMacros.add("vpaidEventParameters");
        vpaidEventMacros.add("mediationName");
        vpaidEventMacros.add("duration");
        configKeyValuePairs.put("eventName", "eventName");
        configKeyValuePairs.put("vpaidEventParameters", "vpaidEventParameters");
        configKeyValuePairs.put("mediationName", "mediationName");
        configKeyValuePairs.put("duration", "");

        // Merge order matters: sdk values, then application values subject to lockedKeys, then
        // defaults only into empty slots, then variable selection, and only then macro replacement
        // over the merged result.
        addSDKSettings();
        addAppSettings();
        addDefaultValues();
        addVariables();
        replaceMacrosInConfigSettings();

        RhythmConfigObjectHelper objectHelper = rhythmConfigObjectHelper;

        // Values are read back through the object helper after replacement. A non-numeric value
        // for a field parsed with Double.parseDouble or Integer.parseInt throws
        // NumberFormatException out of this method; only tapExpireTime catches it.
        String configFormatVersion = objectHelper.getValue("configFormatVersion");
        if (!Util.isNull(configFormatVersion)) {
            objectHelper.rhythmAdParameters.configVersion = Double.parseDouble(configFormatVersion);
        }
        RLog.d("\nconfigFormatVersion : " + objectHelper.rhythmAdParameters.configVersion);

        String masterConfigUrl = objectHelper.getValue("masterConfigUrl");
        if (!Util.isNull(masterConfigUrl)) {
            objectHelper.rhythmAdParameters.masterConfigUrl = masterConfigUrl;
        }
        String appConfigUrl = objectHelper.getValue("appConfigUrl");
        if (!Util.isNull(appConfigUrl)) {
            objectHelper.rhythmAdParameters.appConfigUrl = appConfigUrl;
        }
        RLog.d("masterConfigUrl : " + RhythmAdParameters.getValidString(objectHelper.rhythmAdParameters.masterConfigUrl));
        RLog.d("appConfigUrl : " + RhythmAdParameters.getValidString(objectHelper.rhythmAdParameters.appConfigUrl));

        String vpaidTemplateUrl = objectHelper.getValue("vpaidTemplateUrl");
        if (!Util.isNull(vpaidTemplateUrl)) {
            objectHelper.rhythmAdParameters.vpaidTemplateUrl = vpaidTemplateUrl;
        }
        String vastVpaidJs = objectHelper.getValue("vastVpaidJs");
        if (!Util.isNull(vastVpaidJs)) {
            objectHelper.rhythmAdParameters.vastVpaidJs = vastVpaidJs;
        }
        String trackingUrl = objectHelper.getValue("trackingUrl");
        if (!Util.isNull(trackingUrl)) {
            objectHelper.rhythmAdParameters.trackingUrl = trackingUrl;
        }
        String iframeTrackingDelegateUrl = objectHelper.getValue("iframeTrackingDelegateUrl");
        if (!Util.isNull(iframeTrackingDelegateUrl)) {
            objectHelper.rhythmAdParameters.iframeTrackingDelegateUrl = iframeTrackingDelegateUrl;
        }
        RLog.d("vpaidTemplateUrl : " + RhythmAdParameters.getValidString(objectHelper.rhythmAdParameters.vpaidTemplateUrl));
        RLog.d("vastVpaidJs : " + RhythmAdParameters.getValidString(objectHelper.rhythmAdParameters.vastVpaidJs));

        String nextConfigRequestTimeInterval = objectHelper.getValue("nextConfigRequestTimeIntervalSeconds");
        if (!Util.isNull(nextConfigRequestTimeInterval)) {
            // Seconds to milliseconds, so "30" gives 30000.0.
            objectHelper.rhythmAdParameters.nextConfigRequestTimeInterval = Double.parseDouble(nextConfigRequestTimeInterval) * 1000.0;
        }
        String adRequestTimeout = objectHelper.getValue("adRequestTimeoutSeconds");
        if (!Util.isNull(adRequestTimeout)) {
            objectHelper.rhythmAdParameters.adRequestTimeOut = Double.parseDouble(adRequestTimeout) * 1000.0;
        }
        RLog.d("nextConfigRequestTimeIntervalSeconds : " + objectHelper.rhythmAdParameters.nextConfigRequestTimeInterval);
        RLog.d("adRequestTimeoutSeconds : " + objectHelper.rhythmAdParameters.adRequestTimeOut);

        String wrapperLevels = objectHelper.getValue("wrapperLevels");
        if (!Util.isNull(wrapperLevels)) {
            objectHelper.rhythmAdParameters.wrapperLevels = Integer.parseInt(wrapperLevels);
        }
        RLog.d("wrapperLevels : " + objectHelper.rhythmAdParameters.wrapperLevels);

        String tapExpireTime = objectHelper.getValue("tapExpireTime");
        if (!Util.isNull(tapExpireTime)) {
            try {
                // A value of "1.5" seconds becomes 1500 ms; any fraction of a millisecond is
                // dropped by the int cast.
                float tapExpireTimeMillis = Float.parseFloat(tapExpireTime) * 1000.0F;
                objectHelper.rhythmAdParameters.tapExpireTime = (int) tapExpireTimeMillis;
            } catch (NumberFormatException e) {
                RLog.d("setTapExpireTime NumberFormatException: " + e);
            }
        }
        RLog.d("tapExpireTime : " + objectHelper.rhythmAdParameters.tapExpireTime);

        objectHelper.setAdType();

        // The object helper copies each UI key, while button image URLs are added only when
        // non-empty.
        objectHelper.setUiHashMap("closeDisplayButtonVisible");
        objectHelper.setUiHashMap("closeDisplayButtonPosition");
        objectHelper.setUiHashMap("closeDisplayButtonSize");
        String closeDisplayButtonUrl = objectHelper.getValue("closeDisplayButtonUrl");
        if (!Util.isNull(closeDisplayButtonUrl)) {
            objectHelper.uiHashMap.put("closeDisplayButtonUrl", closeDisplayButtonUrl);
        }
        objectHelper.setUiHashMap("skipButtonVisible");
        objectHelper.setUiHashMap("skipButtonPosition");
        objectHelper.setUiHashMap("skipButtonSize");
        String skipButtonUrl = objectHelper.getValue("skipButtonUrl");
        if (!Util.isNull(skipButtonUrl)) {
            objectHelper.uiHashMap.put("skipButtonUrl", skipButtonUrl);
        }
        objectHelper.setUiHashMap("countDownTimerVisible");
        objectHelper.setUiHashMap("countDownTimerPosition");
        objectHelper.setUiHashMap("countDownTimerSize");
        String countDownTimerUrl = objectHelper.getValue("countDownTimerUrl");
        if (!Util.isNull(countDownTimerUrl)) {
            objectHelper.uiHashMap.put("countDownTimerUrl", countDownTimerUrl);
        }
        objectHelper.setUiHashMap("allowDeviceBackButtonPress");
        objectHelper.setUiHashMap("mapUrlRequests");

        // Delays and timeouts are configured in seconds and stored in milliseconds.
        String skipButtonDelay = objectHelper.getValue("skipButtonDelaySeconds");
        // Defaults apply when a key is empty: 1000 ms for the button delays and most timeouts,
        // 2000 for ad playing, 600000 for ad resume and 3000 for heartbeat. A configured value is
        // stored as the text of a double, so "2.5" becomes "2500.0", while defaults have no
        // decimal part.
        String skipButtonDelayMillis = "1000";
        if (!Util.isNull(skipButtonDelay)) {
            skipButtonDelayMillis = String.valueOf(Double.parseDouble(skipButtonDelay) * 1000.0);
        }
        String closeDisplayButtonDelay = objectHelper.getValue("closeDisplayButtonDelaySeconds");
        String closeDisplayButtonDelayMillis = "1000";
        if (!Util.isNull(closeDisplayButtonDelay)) {
            closeDisplayButtonDelayMillis = String.valueOf(Double.parseDouble(closeDisplayButtonDelay) * 1000.0);
        }
        String vpaidTimeout = objectHelper.getValue("vpaidTimeoutSeconds");
        String vpaidTimeoutMillis = "1000";
        if (!Util.isNull(vpaidTimeout)) {
            vpaidTimeoutMillis = String.valueOf(Double.parseDouble(vpaidTimeout) * 1000.0);
        }
        String adLoadedTimeout = objectHelper.getValue("adLoadedTimeoutSeconds");
        String adLoadedTimeoutMillis = "1000";
        if (!Util.isNull(adLoadedTimeout)) {
            adLoadedTimeoutMillis = String.valueOf(Double.parseDouble(adLoadedTimeout) * 1000.0);
        }
        String startAdTimeout = objectHelper.getValue("startAdTimeoutSeconds");
        String startAdTimeoutMillis = "1000";
        if (!Util.isNull(startAdTimeout)) {
            startAdTimeoutMillis = String.valueOf(Double.parseDouble(startAdTimeout) * 1000.0);
        }
        String adPlayingTimeout = objectHelper.getValue("adPlayingTimeoutSeconds");
        String adPlayingTimeoutMillis = "2000";
        if (!Util.isNull(adPlayingTimeout)) {
            adPlayingTimeoutMillis = String.valueOf(Double.parseDouble(adPlayingTimeout) * 1000.0);
        }
        String adResumeTimeout = objectHelper.getValue("adResumeTimeoutSeconds");
        String adResumeTimeoutMillis = "600000";
        if (!Util.isNull(adResumeTimeout)) {
            adResumeTimeoutMillis = String.valueOf(Double.parseDouble(adResumeTimeout) * 1000.0);
        }
        String heartbeatTimeout = objectHelper.getValue("heartbeatTimeoutSeconds");
        String heartbeatTimeoutMillis = "3000";
        if (!Util.isNull(heartbeatTimeout)) {
            heartbeatTimeoutMillis = String.valueOf(Double.parseDouble(heartbeatTimeout) * 1000.0);
        }
        // The uiHashMap keys keep their Seconds names, but the values are in milliseconds.
        objectHelper.uiHashMap.put("vpaidTimeoutSeconds", vpaidTimeoutMillis);
        objectHelper.uiHashMap.put("adLoadedTimeoutSeconds", adLoadedTimeoutMillis);
        objectHelper.uiHashMap.put("startAdTimeoutSeconds", startAdTimeoutMillis);
        objectHelper.uiHashMap.put("adPlayingTimeoutSeconds", adPlayingTimeoutMillis);
        objectHelper.uiHashMap.put("adResumeTimeoutSeconds", adResumeTimeoutMillis);
        objectHelper.uiHashMap.put("heartbeatTimeoutSeconds", heartbeatTimeoutMillis);
        objectHelper.uiHashMap.put("skipButtonDelaySeconds", skipButtonDelayMillis);
        objectHelper.uiHashMap.put("closeDisplayButtonDelaySeconds", closeDisplayButtonDelayMillis);
        // The helper's map is assigned to the parameters, not copied.
        objectHelper.rhythmAdParameters.uiHashMap = objectHelper.uiHashMap;
        RLog.d("UI Params : " + objectHelper.rhythmAdParameters.getUiHashMap());

        objectHelper.setTracking("masterTracking");
        objectHelper.setTracking("appTracking");
        RLog.d("TRACKING : " + objectHelper.rhythmAdParameters.getTrackingHashMap().toString());

        objectHelper.setAdMediation();
        objectHelper.setVastTrackingHeaders();

        // The server config listener, when present, is told the parameters are ready only after
        // every value above is stored.
        ConfigParser parser = objectHelper.rhythmConfigHelper.configParser;
        if (parser.serverConfigAPI != null) {
            parser.serverConfigAPI.rhythmServerConfigInterface.configLoaded(objectHelper.rhythmAdParameters);
        }
    }

    /**
     * This method is used to check if the value matches value regular expression.
     *
     * @param matchValueRegex The regular expression to be checked for a match with value.
     * @param value           The value to be checked for a match.
     * @return true or false based on match.
     */
    private static boolean doesMatch(String matchValueRegex, String value) {
        // Pattern.matches needs the whole value to match, so "10px" passes "(\\d+(%|px))" but "10
        // px" and "10pxx" fail. Any exception, such as one from a null value, yields false.
        boolean match = false;
        try {
            match = Pattern.matches(matchValueRegex, value);
        } catch (Exception ex) {
            RLog.d("doesMatch ex: " + ex);
        }
        return match;
    }

    /**
     * Valid only when value parses as a JSON object whose every key matches matchKeyRegex and
     * every value matches matchValueRegex. An empty object passes; text Util.isNull rejects fails,
     * and non-JSON text fails with the parse error reported.
     */
    private boolean isValidJson(String value, String matchValueRegex, String matchKeyRegex) {
        if (Util.isNull(value)) {
            return false;
        }
        boolean isValid = true;
        try {
            JSONObject valueObject = new JSONObject(value);
            Iterator<String> keyIterator = valueObject.keys();
            if (null != keyIterator) {
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    value = valueObject.getString(key);
                    // Once a pair fails, the next iteration ends the loop, still returning false.
                    if (isValid) {
                        isValid = doesMatch(matchKeyRegex, key);
                        if (isValid) {
                            isValid = doesMatch(matchValueRegex, value);
                        }
                    } else {
                        isValid = false;
                        break;
                    }
                }
            }
        } catch (JSONException ex) {
            isValid = false;
            if(rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), ex);
            }
        }
        return isValid;
    }

    /**
     * Recursively replaces the macros found in topLevelObject and stores the result under key.
     *
     * @param topLevelObject if instance of JSonArray or JsonObject then recursion else the
     *                       string's macros are replaced with actual values.
     * @param topLevelValue  string form of the top level value.
     * @param key            top level key whose value is updated.
     * @throws JSONException
     */
    private void replaceAllMacros(Object topLevelObject, String topLevelValue, String key)
            throws JSONException {
        // Recurses through arrays and objects down to string leaves, each macro-replaced on its
        // own and URL-encoded when it starts with http: or https:. The result is spliced into the
        // serialized top-level value by plain text replacement, and replaceTopLevelValue parses it
        // back into the value's original type. Because the top-level text is reread for each leaf,
        // earlier leaf results carry over. Non-string leaves such as numbers or booleans are left
        // as they are.
        if (!Util.isNull(topLevelValue) && !Util.isNull(key)) {
            if (topLevelObject instanceof JSONArray) {
                JSONArray jsonArray;
                if (null != topLevelObject) {
                    String strJsonObjectArray = topLevelObject.toString();
                    if (!Util.isNull(strJsonObjectArray)) {
                        // The array is rebuilt from its text, so the recursion walks a copy;
                        // changes reach the config only through replaceTopLevelValue.
                        jsonArray = new JSONArray(strJsonObjectArray);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Object jsonArrayObj = jsonArray.get(i);
                            replaceAllMacros(jsonArrayObj, topLevelValue, key);
                        }
                    }
                }
            } else if (topLevelObject instanceof JSONObject) {
                parseJsonObject(topLevelObject, topLevelValue, key);
            } else if (topLevelObject instanceof String) {
                String topLevelStrValue = topLevelObject.toString();
                boolean encodeUrl = false;
                if (topLevelStrValue.startsWith("http:") ||
                        topLevelStrValue.startsWith("https:")) {
                    encodeUrl = true;
                }
                final String queryValue = getMacroReplaced(topLevelStrValue, encodeUrl);
                topLevelValue = getTopLevelValue(key);
                // Every occurrence of the leaf text is replaced, so identical strings elsewhere in
                // the same value change too.
                topLevelValue = topLevelValue.replace(topLevelStrValue, queryValue);
                replaceTopLevelValue(key, topLevelValue);
            }
        }
    }

    /**
     * Walks an object's values for replaceAllMacros; keys are never macro-replaced, and null or
     * empty text ends the walk.
     */
    private void parseJsonObject(Object topLevelObject, String topLevelValue, String key) throws JSONException {
        if (topLevelObject == null) {
            return;
        }
        JSONObject jsonObject;
        String strJsonObject = topLevelObject.toString();
        if (Util.isNull(strJsonObject)) {
            return;
        }
        jsonObject = new JSONObject(strJsonObject);
        Iterator<String> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            Object jsonKeyObj = jsonObject.get(keyIterator.next());
            replaceAllMacros(jsonKeyObj, topLevelValue, key);
        }
    }

    /**
     * replace topLevel keys with actual value with respect to the data type.
     *
     * @param key   to be replaced with value
     * @param value used for replacing Key
     * @throws JSONException
     */
    private void replaceTopLevelValue(String key, String value) throws JSONException {

        // The stored value's type decides how the new text is kept. Arrays and objects are
        // reparsed from it and strings stored as is; any other type, or empty text for an array or
        // object, leaves the entry unchanged. Reparsing throws JSONException if the spliced text
        // is no longer valid JSON.
        Object topLevelObject = configKeyValuePairs.get(key);
        if (null == topLevelObject) {
            return;
        }
        if (topLevelObject instanceof JSONArray) {
            if (!Util.isNull(value)) {
                final JSONArray topLevelArray = new JSONArray(value);
                configKeyValuePairs.put(key, topLevelArray);
            }
        } else if (topLevelObject instanceof JSONObject) {
            if (!Util.isNull(value)) {
                final JSONObject topLeveljsonObject = new JSONObject(value);
                configKeyValuePairs.put(key, topLeveljsonObject);
            }
        } else if (topLevelObject instanceof String) {
            configKeyValuePairs.put(key, value);
        }
    }

    /**
     * Return the configKeyValuePairs value with respect to input key, with escaped slashes unescaped.
     *
     * @param key
     * @return string value.
     */
    private String getTopLevelValue(String key) {
        // Returns null for a missing key or null value. Escaped slashes are undone, "\/\/" then
        // "\/", so the text matches leaf strings taken from parsed JSON.
        String originalValue = null;
        if (configKeyValuePairs.containsKey(key)) {
            Object value = configKeyValuePairs.get(key);
            if (null == value) {
                RLog.d("configKeyValuePairs had key " + key + " with a value of null");
            } else {
                originalValue = value.toString();
                originalValue = originalValue.replace("\\/\\/", "//");
                originalValue = originalValue.replace("\\/", "/");
            }
        }
        return originalValue;
    }


    /**
     * Rebuilds the ad mediation entries with device type / value mappings applied and their
     * name, url and headers macro replaced.
     */
    private void doValueMappingForAdMediation(String key) throws JSONException {
        // Builds a fresh object from the adMediation value. For each type key holding an array,
        // each object entry is rebuilt with only deviceType, valueMapping, and macro-resolved
        // name, url (URL-encoded) and headers; other fields are dropped. Entries that are not
        // objects are skipped, and type keys not holding arrays are omitted.
        JSONObject mediationfinalObject;
        final JSONObject finalMediationsObject = new JSONObject();
        final String value = getTopLevelValue(key);
        if (Util.isNull(value)) {
            return;
        }
        mediationfinalObject = new JSONObject(value);
        Iterator<String> adMediationTypesKeys = mediationfinalObject.keys();
        while (adMediationTypesKeys.hasNext()) {
            String mediationTypeKey = adMediationTypesKeys.next();
            JSONArray mediations = null;
            if (Util.jsonHasArray(mediationfinalObject, mediationTypeKey)) {
                mediations = mediationfinalObject.getJSONArray(mediationTypeKey);
            }
            if (null != mediations) {
                JSONArray mediationTypeArray = new JSONArray();
                for (int i = 0; i < mediations.length(); i++) {
                    JSONObject finalmediationobject = null;
                    JSONObject mediation = null;
                    try {
                        mediation = mediations.getJSONObject(i);
                    } catch (JSONException e) {
                        RLog.d("JSONException in mediations.getJSONObject: " + e);
                        if(rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                            rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), e);
                        }
                    }
                    if (null != mediation) {
                        // Mapping state is reset per mediation, so one entry's mappings never
                        // apply to another.
                        useValueMappedHashMap = false;
                        finalmediationobject = new JSONObject();
                        valueMappedUserAndSdKHashMap.clear();
                        // deviceType is indexed by the sdk's deviceType, then its orientation.
                        // With sdk deviceType "phone", orientation "portrait" and
                        // {"phone":{"portrait":{"adWidth":"320"}}}, [adWidth] resolves to "320"
                        // for this mediation only.
                        if (mediation.has("deviceType")) {
                            JSONObject deviceTypeObject = mediation.getJSONObject("deviceType");
                            if (null != deviceTypeObject) {
                                finalmediationobject.put("deviceType", deviceTypeObject);
                                String deviceType = sdkHashMap.get("deviceType");
                                if (deviceTypeObject.has(deviceType)) {
                                    JSONObject sdkSettingDeviceTypeObject = deviceTypeObject.getJSONObject(deviceType);
                                    if (null != sdkSettingDeviceTypeObject) {
                                        String orientation = sdkHashMap.get("orientation");
                                        if (sdkSettingDeviceTypeObject.has(orientation)) {
                                            JSONObject orientationObject = sdkSettingDeviceTypeObject.getJSONObject(orientation);
                                            Iterator<String> mapping = orientationObject.keys();
                                            String val;
                                            useValueMappedHashMap = true;
                                            while (mapping.hasNext()) {
                                                String map = mapping.next();
                                                val = orientationObject.getString(map);
                                                valueMappedUserAndSdKHashMap.put(map, val);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // valueMapping entries are added after deviceType ones and do not
                        // overwrite them; the flag is set even if no mapping matched.
                        if (mediation.has("valueMapping")) {
                            RLog.d(" ===========This key " + key + " needs valueMapping==========" + mediationTypeKey);
                            useValueMappedHashMap = true;
                            if (mediation.has("valueMapping")) {
                                JSONObject valueMapping = mediation.getJSONObject("valueMapping");
                                finalmediationobject.put("valueMapping", valueMapping);
                                mapHashMapValues(valueMapping);
                            }
                        }

                        // A failure while resolving name, url or headers is reported, and the
                        // entry is still added with whatever fields were set by then.
                        try {
                            if (mediation.has("name")) {
                                String name = mediation.getString("name");
                                finalmediationobject.put("name", getMacroReplaced(name, false));
                            }
                            if (mediation.has("url")) {
                                String url = mediation.getString("url");
                                url = getMacroReplaced(url, true);
                                finalmediationobject.put("url", url);
                            }
                            if (mediation.has("headers")) {
                                String headers = mediation.getString("headers");
                                if(!Util.isNull(headers)) {

                                    // headers arrives as JSON text; each header value is
                                    // macro-replaced without encoding and the result is stored as
                                    // an object.
                                    JSONObject headersObject  = new JSONObject(headers);
                                    Iterator<String> headersIterator = headersObject.keys();
                                    while (headersIterator.hasNext()) {
                                        String headerKey = headersIterator.next();
                                        headersObject.put(headerKey, getMacroReplaced(headersObject.getString(headerKey), false));
                                    }
                                    finalmediationobject.put("headers", headersObject);
                                }
                            }
                        } catch (JSONException e) {
                            RLog.d("JSONException in doValueMappingForAdMediation(): " + e);
                            if(rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                                rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), e);
                            }
                        } catch (Exception ex) {
                            if(rhythmAdParameters != null && null != rhythmAdParameters.mBrameNoAd) {
                                rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), ex);
                            }
                        }
                        mediationTypeArray.put(finalmediationobject);
                    }
                }
                finalMediationsObject.put(mediationTypeKey, mediationTypeArray);
            }
        }
        // Mapping state is cleared so later getMacroReplaced calls for other config keys use plain
        // config values.
        useValueMappedHashMap = false;
        valueMappedUserAndSdKHashMap.clear();
        // Stored through replaceTopLevelValue, so the new text replaces the entry only when the
        // existing adMediation value is a JSON array, object or string.
        replaceTopLevelValue(key, finalMediationsObject.toString());
        RLog.d("======== mediation object==================== " + getTopLevelValue(key));
    }
}
