/*
 * Fetches a JSON config over HTTP on a background job and stores and parses it as either the
 * master or the app-level config, depending on isAppLevel. requestServerConfig submits the request
 * to JobRunner; a 200 body goes to parseConfig, which writes it into the matching string field of
 * the shared RhythmAdParameters and hands it to ConfigParser. When a master request gets a non-200
 * response, it is retried once with bypassProxy set. An app-level request that fails falls back to
 * the stored master config string. A proxy bypass applied for a request is restored in its finally
 * block.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.ProxySettings;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.RhythmServerConfigInterface;
import com.brameno.ad.sdk.parser.ConfigParser;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests the master or app level config from the server and hands it to the config parser.
 */
public final class ServerConfigAPI {
    /**
     * Chooses which JSON field parseConfig writes and which failure path applies; it is read on
     * the worker thread when the job runs, so it should be set before requestServerConfig is
     * called.
     */
    public boolean isAppLevel = false;
    public RhythmAdParameters rhythmAdParameters = null;
    /**
     * Built with this instance, so the parser holds a reference back to this object.
     */
    private ConfigParser configParser;
    public RhythmServerConfigInterface rhythmServerConfigInterface;

    public ServerConfigAPI(final RhythmServerConfigInterface rhythmServerConfigInterface, final RhythmAdParameters rhythmAdParameters) {
        this.rhythmServerConfigInterface = rhythmServerConfigInterface;
        this.rhythmAdParameters = rhythmAdParameters;
        configParser = new ConfigParser(this, rhythmAdParameters);
    }

    /**
     * Returns at once; the result arrives later through parseConfig or the given interface's
     * configError, and the job uses this parameter rather than the field of the same name.
     */
    public final void requestServerConfig(final RhythmServerConfigInterface rhythmServerConfigInterface, final String url, final boolean bypassProxy) {
        JobRunner.instance.submit(new Runnable() {
            public final void run() {
                HttpURLConnection httpURLConnection = null;
                try {
                    // The same null checks guard the restore in finally, so a bypass is restored
                    // only when it was applied.
                    if (bypassProxy && ServerConfigAPI.this.rhythmAdParameters != null && ServerConfigAPI.this.rhythmAdParameters.mBrameNoAd != null) {
                        BrameNoAd brameNoAd = ServerConfigAPI.this.rhythmAdParameters.mBrameNoAd;
                        ProxySettings.bypassProxy(brameNoAd.getContext(), brameNoAd);
                    }
                    httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                    httpURLConnection.setRequestProperty("User-Agent", Util.userAgent);
                    httpURLConnection.setRequestProperty("cache_control", "no-transform");
                    int responseCode = httpURLConnection.getResponseCode();
                    httpURLConnection.connect();
                    if (responseCode == 200) {
                        // A successful master fetch empties the stored app config string, so an
                        // app config kept from earlier does not sit beside the new master config.
                        if (!ServerConfigAPI.this.isAppLevel) {
                            ServerConfigAPI.this.rhythmAdParameters.appConfigJsonString = "";
                        }
                        ServerConfigAPI.this.parseConfig(Util.convertStreamToString(new BufferedInputStream(httpURLConnection.getInputStream())));
                    } else if (bypassProxy) {
                        if (ServerConfigAPI.this.isAppLevel) {
                            // getValidString turns a null master string into "", so the parser
                            // always receives a non-null string.
                            ServerConfigAPI.this.parseConfig(RhythmAdParameters.getValidString(ServerConfigAPI.this.rhythmAdParameters.masterConfigJsonstring));
                        } else {
                            rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR);
                        }
                    } else if (ServerConfigAPI.this.isAppLevel) {
                        ServerConfigAPI.this.parseConfig(RhythmAdParameters.getValidString(ServerConfigAPI.this.rhythmAdParameters.masterConfigJsonstring));
                    } else {
                        RLog.d("-----------Failed to retrieve config, try bypass proxy now, isAppLevel: " + ServerConfigAPI.this.isAppLevel);
                        ServerConfigAPI.this.requestServerConfig(rhythmServerConfigInterface, url, true);
                    }
                } catch (IOException e) {
                    RLog.e("AdServer error ", e);
                    RLog.d("AdServer error " + url + " , " + ServerConfigAPI.this.isAppLevel);
                    if (ServerConfigAPI.this.isAppLevel) {
                        ServerConfigAPI.this.parseConfig(RhythmAdParameters.getValidString(ServerConfigAPI.this.rhythmAdParameters.masterConfigJsonstring));
                    } else {
                        rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR);
                    }
                } catch (Exception e) {
                    RLog.e(e, "AdServer error");
                    if (ServerConfigAPI.this.rhythmAdParameters != null && ServerConfigAPI.this.rhythmAdParameters.mBrameNoAd != null) {
                        ServerConfigAPI.this.rhythmAdParameters.mBrameNoAd.reportException(e);
                    }
                } finally {
                    // The bypass is undone whether the request succeeded or threw.
                    if (bypassProxy && ServerConfigAPI.this.rhythmAdParameters != null && ServerConfigAPI.this.rhythmAdParameters.mBrameNoAd != null) {
                        BrameNoAd brameNoAd = ServerConfigAPI.this.rhythmAdParameters.mBrameNoAd;
                        ProxySettings.restoreProxy(brameNoAd.getContext(), brameNoAd);
                    }
                    // Disconnect errors are caught separately so they are reported without
                    // replacing any earlier outcome.
                    try {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    } catch (Exception e) {
                        RLog.e(e, "AdServer error");
                        if (ServerConfigAPI.this.rhythmAdParameters != null && ServerConfigAPI.this.rhythmAdParameters.mBrameNoAd != null) {
                            ServerConfigAPI.this.rhythmAdParameters.mBrameNoAd.reportException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * In app-level mode the master fallback calls this, which copies the master string into
     * appConfigJsonString before it is parsed.
     */
    public final void parseConfig(String str) {
        if (this.isAppLevel) {
            this.rhythmAdParameters.appConfigJsonString = str;
            this.configParser.parseConfig(RhythmAdParameters.getValidString(this.rhythmAdParameters.appConfigJsonString));
            return;
        }
        this.rhythmAdParameters.masterConfigJsonstring = str;
        this.configParser.parseConfig(RhythmAdParameters.getValidString(this.rhythmAdParameters.masterConfigJsonstring));
    }
}
