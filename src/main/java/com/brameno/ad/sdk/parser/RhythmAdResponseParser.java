/*
 * Parses one VAST response with the DOM parser and answers the RhythmAdServerAPI's interface with
 * a VideoAdSession. Only the first Ad is read. A Wrapper adds its trackers and has the API load
 * its VASTAdTagURI; an InLine becomes a session with one AdMedia that carries the trackers of
 * every level. wrapperLevel and the two tables are fields, so they build up across every parse
 * call on one instance. An empty response, a wrapper past wrapperLevels or an ad without InLine
 * comes back as a noAd session, while XML parser failures go to dataNotLoaded.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a VAST response into a VideoAdSession. Wrappers are followed through their VASTAdTagURI up
 * to the configured number of levels, and the trackers of every level are kept for the ad.
 */
public final class RhythmAdResponseParser extends RhythmAdResponseParserHelper {

    /**
     * Events whose URLs a display ad may replace; each gets an entry even when the VAST has none.
     */
    private static final String[] TRACKED_EVENTS = {"Impression", "ClickTracking", "Error", "start", "pause",
            "resume", "creativeView", "close", "skip"};

    private final RhythmAdServerAPI rhythmAdServerAPI;
    /**
     * Maps an event name to level names to URLs, for example start to Wrapper1 and InLine lists;
     * it is copied into the AdMedia when an InLine is reached.
     */
    private final HashMap<String, HashMap<String, List<String>>> trackingUrlTable = new HashMap<>();
    private final HashMap<String, HashMap<String, List<String>>> videoClicksTable = new HashMap<>();
    /**
     * Counts the wrappers followed so far; it is compared with wrapperLevels before each new one
     * is followed.
     */
    private int wrapperLevel = 0;

    public RhythmAdResponseParser(RhythmAdServerAPI rhythmAdServerAPI) {
        super(rhythmAdServerAPI);
        this.rhythmAdServerAPI = rhythmAdServerAPI;
    }

    public final void parse(InputStream inputStream) throws IOException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (SAXException e) {
            RLog.e(e, "VAST parsing error");
            // Malformed XML and a parser that cannot be set up give different reasons; an
            // IOException from reading the stream goes to the caller.
            rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_PARSING_SAX_EXCEPTION_ERROR);
            return;
        } catch (ParserConfigurationException e) {
            RLog.e(e, "VAST parsing error");
            rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_PARSING_EXCEPTION_ERROR);
            return;
        }
        Element root = document.getDocumentElement();
        NodeList ads = root.getElementsByTagName("Ad");
        if (ads.getLength() == 0) {
            sendNoAd();
            return;
        }
        // Only the first Ad element is used; any further ones are ignored.
        Element ad = (Element) ads.item(0);
        NodeList wrappers = ad.getElementsByTagName("Wrapper");
        if (wrappers.getLength() > 0) {
            String adTagUri = getTextValue((Element) wrappers.item(0), "VASTAdTagURI");
            // Example with wrapperLevels 2: the checks at levels 0 and 1 pass, so two wrappers are
            // followed, and a third gives noAd. A wrapper without VASTAdTagURI also gives noAd.
            if (wrapperLevel >= rhythmAdServerAPI.rhythmAdParameters.wrapperLevels || adTagUri == null) {
                sendNoAd();
                return;
            }
            wrapperLevel++;
            // The level is counted before its trackers are added, so the first wrapper's trackers
            // are stored as Wrapper1.
            addTrackers((Element) wrappers.item(0), "Wrapper" + wrapperLevel);
            rhythmAdServerAPI.directLoadUrl(adTagUri, rhythmAdServerAPI.rhythmAdServerInterface);
            return;
        }
        NodeList inLines = ad.getElementsByTagName("InLine");
        if (inLines.getLength() == 0) {
            sendNoAd();
            return;
        }
        try {
            // A JSONException while building the session is reported like a parser failure instead
            // of sending a session.
            rhythmAdServerAPI.rhythmAdServerInterface.videoSessionLoaded(getSession((Element) inLines.item(0)));
        } catch (JSONException e) {
            RLog.e(e, "VAST parsing error");
            rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_PARSING_EXCEPTION_ERROR);
        }
    }

    private void sendNoAd() {
        VideoAdSession session = new VideoAdSession();
        session.noAd = true;
        rhythmAdServerAPI.rhythmAdServerInterface.videoSessionLoaded(session);
    }

    private VideoAdSession getSession(Element inLine) throws JSONException {
        addTrackers(inLine, "InLine");
        String duration = getTextValue(inLine, "Duration");
        // A missing Duration gives a duration of 0 ms.
        int durationMillis = duration == null ? 0 : convertDuration(duration);

        JSONArray mediaFiles = new JSONArray();
        NodeList mediaFileNodes = inLine.getElementsByTagName("MediaFile");
        for (int i = 0; i < mediaFileNodes.getLength(); i++) {
            Element mediaFile = (Element) mediaFileNodes.item(i);
            JSONObject mediaFileObject = new JSONObject();
            NamedNodeMap attributes = mediaFile.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                // Every attribute of the MediaFile is copied under its own name, and the trimmed
                // text of the element becomes url.
                mediaFileObject.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
            mediaFileObject.put("url", mediaFile.getTextContent().trim());
            mediaFiles.put(mediaFileObject);
        }
        JSONObject mediaFileJson = new JSONObject();
        mediaFileJson.put("mediaFiles", mediaFiles);
        String adParameters = getTextValue(inLine, "AdParameters");
        mediaFileJson.put("adParameters", adParameters == null ? "" : adParameters);

        // The first MediaFile's URL becomes the AdMedia's URL; with no MediaFile the URL is empty.
        String mediaUrl = mediaFiles.length() > 0 ? mediaFiles.getJSONObject(0).getString("url") : "";
        AdMedia media = new AdMedia(mediaUrl, getTextValue(inLine, "AdTitle"), durationMillis);
        // putAll copies only the outer maps, so the AdMedia shares the inner level maps with this
        // parser.
        media.alltrackingUrlTable.putAll(trackingUrlTable);
        media.allVideoClicksTable.putAll(videoClicksTable);

        VideoAdSession session = new VideoAdSession();
        session.mediaList.add(media);
        session.duration = durationMillis;
        session.vastMediaFileJsonString = mediaFileJson.toString();
        return session;
    }

    /**
     * Adds the trackers and clicks of one level (a wrapper or the inline ad) under the level's
     * name.
     */
    private void addTrackers(Element level, String levelName) {
        // Each event in TRACKED_EVENTS first gets an entry for this level, which stays empty if
        // the VAST lists no URL for it.
        for (String event : TRACKED_EVENTS) {
            addUrls(trackingUrlTable, event, levelName, new ArrayList<String>());
        }
        addUrls(trackingUrlTable, "Impression", levelName, getTextValues(level, "Impression"));
        addUrls(trackingUrlTable, "Error", levelName, getTextValues(level, "Error"));
        addUrls(trackingUrlTable, "ClickTracking", levelName, getTextValues(level, "ClickTracking"));
        // getElementsByTagName searches every descendant, so the Tracking elements of all
        // creatives in this level go under this level's name. The event attribute is the key, and
        // it is "" when the attribute is absent.
        NodeList trackings = level.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            Element tracking = (Element) trackings.item(i);
            ArrayList<String> url = new ArrayList<>();
            url.add(tracking.getTextContent().trim());
            addUrls(trackingUrlTable, tracking.getAttribute("event"), levelName, url);
        }
        addUrls(videoClicksTable, AdMedia.VIDEO_CLICK_THROUGH, levelName, getTextValues(level, "ClickThrough"));
        addUrls(videoClicksTable, AdMedia.VIDEO_CUSTOM_CLICK, levelName, getTextValues(level, "CustomClick"));
    }

    /**
     * Creates the event and level entries on first use and then appends, so repeated calls for the
     * same event and level add up rather than replace.
     */
    private static void addUrls(HashMap<String, HashMap<String, List<String>>> table, String event, String levelName, List<String> urls) {
        HashMap<String, List<String>> levels = table.get(event);
        if (levels == null) {
            levels = new HashMap<>();
            table.put(event, levels);
        }
        List<String> levelUrls = levels.get(levelName);
        if (levelUrls == null) {
            levelUrls = new ArrayList<>();
            levels.put(levelName, levelUrls);
        }
        levelUrls.addAll(urls);
    }
}
