/*
 * Parses a config JSON response into the shared ad parameters in two stages. For a response tagged
 * configFormatVersion 1.0, every top-level key is copied into the parameters. The first such
 * response then marks the parser app level, resolves the app config URL, and either requests the
 * app config from the server or parses a stored app config string through a recursive call. Later
 * responses go to the macro helper to apply settings. Any failure reports the exception and
 * signals a network error to the config callback.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.remote.ServerConfigAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigParser {

    ServerConfigAPI serverConfigAPI;
    private boolean isApplevel = false;
    private RhythmConfigHelper rhythmConfigMacroHelper;
    private RhythmAdParameters rhythmAdParameters = null;

    public ConfigParser(ServerConfigAPI serverConfigAPI, RhythmAdParameters rhythmAdParameters) {
        this.serverConfigAPI = serverConfigAPI;
        this.rhythmAdParameters = rhythmAdParameters;
    }

    public final void parseConfig(String responseString) {
        try{
            String jsonValue;
            // A new helper is created on every call, including the recursive one made for the
            // stored app config.
            rhythmConfigMacroHelper = new RhythmConfigHelper(rhythmAdParameters, this);

            JSONObject json = null;
            String configFormatVersion = "";
            if (!Util.isNull(responseString)) {
                json = new JSONObject(responseString);
            }
            // When Util.isNull accepts the response, json stays null and the version stays empty,
            // so the else branch runs.
            if (null != json && json.has("configFormatVersion")) {
                configFormatVersion = json.getString("configFormatVersion");
            }
            // The match ignores case but needs the exact text 1.0; "1" or "1.00" fall to the else
            // branch.
            if (!Util.isNull(configFormatVersion) && configFormatVersion.equalsIgnoreCase("1.0")) {
                parseConfigJson(responseString);
                if (!isApplevel) {
                    // The flag is set before the fetch or recursive parse, so the recursive call
                    // on the stored app config sees app level already set and goes to
                    // parseConfigKeyValuePair instead of starting this branch again.
                    isApplevel = true;
                    if (null != rhythmConfigMacroHelper) {
                        rhythmConfigMacroHelper.initValues();
                        if (!Util.isNull(jsonValue = rhythmConfigMacroHelper.getValue("appConfigUrl"))) {
                            rhythmConfigMacroHelper.rhythmAdParameters.appConfigUrl = rhythmConfigMacroHelper.getAppConfigUrlMacroReplaced(jsonValue);
                        }
                    }
                    // With no stored app config string, the app config is fetched from the server;
                    // otherwise the stored string is parsed directly.
                    if (null != rhythmAdParameters && Util.isNull(RhythmAdParameters.getValidString(rhythmAdParameters.appConfigJsonString))) {
                        if (null != serverConfigAPI) {
                            serverConfigAPI.isAppLevel = true;
                            // The URL is read from serverConfigAPI's own parameters object, not
                            // from the field of this parser.
                            String configUrl = serverConfigAPI.rhythmAdParameters.appConfigUrl;

                            configUrl = RhythmAdParameters.getValidString(configUrl);

                            serverConfigAPI.requestServerConfig(serverConfigAPI.rhythmServerConfigInterface, configUrl, false);
                        }
                    } else if (null != rhythmAdParameters) {

                        parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.appConfigJsonString));
                    }
                } else {
                    parseConfigKeyValuePair();
                }

            } else {

                // A response without version 1.0 is accepted only after app level is set; before
                // that it counts as a load failure.
                if (isApplevel) {
                    parseConfigKeyValuePair();
                } else {
                    configNotLoaded();
                }

            }

        } catch (Exception exception) {
            // This catches failures from the JSONObject constructor, from key copying and from the
            // fetch call, and ends the same way as a missing version.
            if (null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(exception);
            }
            configNotLoaded();
        }
    }

    /**
     * Copies each top-level key and its raw value, which may be a nested object or array, into the
     * parameters in the order JSONObject.keys returns them.
     */
    private void parseConfigJson(String responseString) throws JSONException {
        if (!Util.isNull(responseString)) {
            JSONObject jsonObject = new JSONObject(responseString);
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (jsonObject.has(key)) {
                    Object value = jsonObject.get(key);
                    if (null != rhythmAdParameters) {
                        rhythmAdParameters.setConfigKeyValuePairs(key, value);
                    }
                }
            }

        }
    }

    /**
     * Both catch branches behave the same: they report the exception when an ad instance exists,
     * then signal a config error.
     */
    private void parseConfigKeyValuePair() {
        try {

            if (null != rhythmConfigMacroHelper) {
                rhythmConfigMacroHelper.parseConfigSettings();
            }

        } catch (JSONException jsonException) {
            if (null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(jsonException);
            }
            configNotLoaded();
        } catch (Exception exception) {
            if (null != rhythmAdParameters && null != rhythmAdParameters.mBrameNoAd) {
                rhythmAdParameters.mBrameNoAd.reportException(exception);
            }
            configNotLoaded();
        }
    }

    /**
     * Always reports NETWORK_ERROR whatever the real cause was; when serverConfigAPI is null, no
     * callback fires.
     */
    private void configNotLoaded() {
        if (null != serverConfigAPI) {
            serverConfigAPI.rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR);
        }
    }
}
