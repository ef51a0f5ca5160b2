/*
 * Applies the display ad data held in adInternal.displayAdDataString. It parses the string as JSON
 * and replaces the current media's tracking URLs for known event names. It then stores the
 * JavaScript hooks and display tracking events. Last, it loads either a URL or inline HTML into
 * rhythmVpaidAdView, preferring the URL.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.events.DisplayEventTracking;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DisplayAdDataLoader implements Runnable {
	final RhythmVideoAdInternal adInternal;

	DisplayAdDataLoader(RhythmVideoAdInternal adInternal) {
		this.adInternal = adInternal;
	}

	/**
	 * parse DisplayAdDataString
	 * <ul>
	 * <li>If url given, load url</li>
	 * <li>else If html given, load html</li>
	 * </ul>
	 */

	public void run() {
		try {
			if (!Util.isNull(adInternal.displayAdDataString)) {
				
				// Set before parsing and not reset here, even when parsing fails.
				adInternal.isDisplayAdDataLoading = true;
				
				JSONObject info = new JSONObject(adInternal.displayAdDataString);
				
				// Only names present in the JSON as arrays are changed; every other event keeps
				// its existing URLs.
				String[] eventNameList = { "Impression", "ClickTracking", 
						"Error", "start", "pause", 
						"resume", "creativeView", "close", "skip" };

				AdMedia currentMedia = (AdMedia) adInternal.videoSession.getCurrentMedia();

					if (null != currentMedia) {

					for (String eventName : eventNameList) {

						if (Util.jsonHasArray(info, eventName)) {

							HashMap<String, List<String>> map = currentMedia.alltrackingUrlTable.get(eventName);

							// Clearing first makes the JSON list replace, not extend, the URLs;
							// for example, "start":[" a ","b"] leaves exactly ["a","b"] after
							// trimming.
							map.clear();

							JSONArray jsonArray = info.getJSONArray(eventName);

							map.put(eventName, new ArrayList<String>());

							for (int i = 0; i < jsonArray.length(); i++) {
								map.get(eventName).add(jsonArray.get(i).toString().trim());
							}

						}

					}
				}

				// Absent keys become empty strings here.
				String url = info.has("url") ? info.getString("url") : "";
				String html = info.has("html") ? info.getString("html") : "";
				// Both hooks are overwritten on each run, so an absent key clears an earlier
				// value.
				adInternal.javascriptOnLoad = info.has("javascriptOnLoad") ? info.getString("javascriptOnLoad") : "";
				adInternal.javascriptOnDisplay = info.has("javascriptOnDisplay") ? info.getString("javascriptOnDisplay") : "";
				
				DisplayEventTracking eventTracking = new DisplayEventTracking();

				// displayEventTracking is only replaced when a "trackingEvents" array is given;
				// otherwise the earlier value stays.
				if (Util.jsonHasArray(info, "trackingEvents")) {
					adInternal.displayEventTracking = eventTracking.getDisplayTracking(
							info.getJSONArray("trackingEvents"),
							adInternal.rhythmVideoAd);
				}

				// When both url and html are given, only the url is loaded.
				if (!Util.isNull(url)) {
					if (null != adInternal.rhythmVpaidAdView) {
						adInternal.rhythmVpaidAdView.loadUrl(url);
					}
				} else if (!Util.isNull(html)) {

					// Base URL order: the JSON's own key overrides the config value, which
					// overrides the empty default.
					String baseurl = "";
					Object baseUrlObj = adInternal.rhythmAdParameters.configKeyValuePairs.get("loadDisplayHtmlBaseUrl");
					if (null != baseUrlObj) {
						baseurl = baseUrlObj.toString();
					}

					if (info.has("loadDisplayHtmlBaseUrl")) {
						baseurl = info.getString("loadDisplayHtmlBaseUrl");
					}

					if (null != adInternal.rhythmVpaidAdView) {
						adInternal.rhythmVpaidAdView.loadDataWithBaseURL(baseurl, html, "text/html", "UTF-8", null);
					}
				}
			}
			
		} catch (Exception e) {
			if (null != adInternal.rhythmVideoAd) {
				adInternal.rhythmVideoAd.reportException(e, Thread.currentThread());
			}
		}
	}
}
