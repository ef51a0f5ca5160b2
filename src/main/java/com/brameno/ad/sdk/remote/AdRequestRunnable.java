/*
 * Runs one ad request on whichever thread executes it. It gets a connection with headers already
 * set from RhythmAdServerAPI, connects, and on HTTP 200 passes the buffered body to
 * processResponse for parsing. Any other status, or any exception, is logged and reported to the
 * callback as AD_SERVER_ERROR. Exceptions other than IOException also go to the SDK's exception
 * reporter. The connection is disconnected in the finally block whether the request succeeded or
 * failed.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public final class AdRequestRunnable implements Runnable {

    final RhythmAdServerAPI rhythmAdServerAPI;
    final String validUrlFinal;
    final RhythmAdServerInterface adServerInterface;

    public AdRequestRunnable(RhythmAdServerAPI rhythmAdServerAPI, String validUrl, RhythmAdServerInterface rhythmAdServerInterface) {
        this.rhythmAdServerAPI = rhythmAdServerAPI;
        this.validUrlFinal = validUrl;
        this.adServerInterface = rhythmAdServerInterface;
    }

    @Override
    public void run() {
        HttpURLConnection urlConnection = null;
        try {

            BufferedInputStream inputStream = null;
            RLog.d("buildRequestUrl================ " + validUrlFinal);
            urlConnection = (HttpURLConnection) rhythmAdServerAPI.getUrlConnection(validUrlFinal, adServerInterface);
            // getUrlConnection has already reported the failure
            if (urlConnection == null)
                return;
            urlConnection.connect();
            // The read timeout is set before getResponseCode, so it still limits the wait for the
            // response; HttpURLConnection reads the value as milliseconds, and zero means no
            // limit.
            urlConnection.setReadTimeout((int) rhythmAdServerAPI.rhythmAdParameters.adRequestTimeOut);
            int responseCode = urlConnection.getResponseCode();
            // Only an exact 200 is parsed; a 204 or a redirect status that was not followed counts
            // as a server error.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                rhythmAdServerAPI.processResponse(inputStream);
            } else {
                RLog.e("AdServer error: unexpected server status of %d", responseCode);
                adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
            }
        } catch (IOException e) {
            RLog.e(e, "AdServer error");
            adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
        } catch (Exception e) {
            RLog.e(e, "AdServer error");
            // Unexpected exceptions, such as a ClassCastException from the cast above, are sent to
            // reportException as well as to the callback.
            reportException(e);
            adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
        } finally {
            try {
                if (null != urlConnection)
                    urlConnection.disconnect();
            } catch (Exception ex) {
                RLog.e(ex, "AdServer error");
                reportException(ex);
            }
        }
    }

    /**
     * Does nothing when rhythmAdParameters or its mBrameNoAd is null.
     */
    private void reportException(Exception ex) {
        if (null != rhythmAdServerAPI.rhythmAdParameters && null != rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd) {
            rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(ex);
        }
    }
}
