/*
 * DOM helpers that read text values out of ad response XML elements and convert duration strings
 * to milliseconds. Text extraction depends on the child count: a single child gives that node's
 * value, several children give the joined, trimmed CDATA sections, and an element with no children
 * gives nothing. Errors are logged or reported through the server API's ad instance, and each
 * method returns what it has instead of throwing.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.util.RLog;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RhythmAdResponseParserHelper {

    private RhythmAdServerAPI mRhythmAdServerAPI;

    public RhythmAdResponseParserHelper(RhythmAdServerAPI rhythmAdServerAPI) {
        this.mRhythmAdServerAPI = rhythmAdServerAPI;
    }

    /**
     * Joins trimmed CDATA children with no separator and ignores text and all other node types;
     * for children whitespace, CDATA " a ", CDATA "b" the result is "ab".
     */
    protected static String getCharacterDataFromElement(Element e) {
        String characterData = "";
        NodeList childNodes = e.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                characterData += childNodes.item(i).getNodeValue().trim();
            }
        }
        return characterData;
    }

    /**
     * Collects one value for each matching descendant element at any depth, in document order.
     * Elements with no children add nothing, and a failing element is reported and skipped while
     * the loop continues with the rest.
     */
    protected final ArrayList<String> getTextValues(Element ele, String tagName) {
        ArrayList<String> textVals = new ArrayList<String>();
        NodeList nl;
        if ((null != (nl = ele.getElementsByTagName(tagName))) &&
                (nl.getLength() > 0)) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element el = (Element) nl.item(i);
                try {
                    String textVal = null;
                    int childLength;
                    // With several children only CDATA text is kept, so whitespace text nodes
                    // around it are dropped; with one child, its value is used as is, and a lone
                    // child element has a null value and adds nothing.
                    if (((childLength = el.getChildNodes().getLength()) > 1)) {
                        textVal = getCharacterDataFromElement(el);
                    } else if (childLength == 1) {
                        textVal = el.getFirstChild().getNodeValue();

                    }

                    if (null != textVal) {
                        textVals.add(textVal.trim());
                    }
                } catch (Exception e) {
                    RLog.e("2Exception while parsing", e.toString());
                    if (null != mRhythmAdServerAPI && null != mRhythmAdServerAPI.rhythmAdParameters &&
                            null != mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd) {
                        mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e);
                    }
                }
            }
        }

        return textVals;
    }

    /**
     * I take a xml element and the tag name, look for the tag and get
     * the text content i.e for <employee><name>John</name></employee> xml
     * snippet if the Element points to employee node and tagName is name I
     * will return John
     */
    protected final String getTextValue(Element ele, String tagName) {
        // Reads only the first match. Returns null when the tag is absent or the element has no
        // children, and an empty string when several children hold no CDATA.
        String textVal = null;
        NodeList nl;
        if ((null != (nl = ele.getElementsByTagName(tagName))) &&
                (nl.getLength() > 0)) {
            Element el = (Element) nl.item(0);

            try {
                int childLength;
                if (((childLength = el.getChildNodes().getLength()) > 1)) {
                    textVal = getCharacterDataFromElement(el);
                } else if (childLength == 1) {
                    textVal = el.getFirstChild().getNodeValue();

                }
                if (null != textVal) {
                    textVal = textVal.trim();
                }

            } catch (Exception e) {
                RLog.e("Exception while parsing" + tagName, e.toString());
                if (null != mRhythmAdServerAPI && null != mRhythmAdServerAPI.rhythmAdParameters &&
                        null != mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd) {
                    mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e);
                }
            }

        }

        return textVal;
    }

    /**
     * Converts an HH:MM:SS or HH:MM:SS.mmm duration string to milliseconds
     */

    protected final int convertDuration(String duration) {

        try {
            double temp = 0;
            // The limit of 3 keeps extra colons inside the seconds part, so "1:2:3:4" fails to
            // parse and returns 0. Fewer parts count from hours, so "5:30" means 5 hours 30
            // minutes.
            String[] split = duration.split(":", 3);
            for (int i = 0, len = split.length; len > 0 && i < len; i++) {
                // Example: "00:01:30.5" gives 0*3600 + 1*60 + 30.5 = 90.5 seconds, which becomes
                // 90500 ms.
                double j = Double.parseDouble(split[i]);
                if (i == 0)
                    temp = temp + j * 60 * 60;
                else if (i == 1)
                    temp = temp + j * 60;
                else if (i == 2)
                    temp = temp + j;
            }
            // Math.round returns a long that is narrowed to int, so results above
            // Integer.MAX_VALUE ms, about 596 hours, wrap around.
            return (int) Math.round(temp * 1000);//to convert to milli-seconds
        } catch (Exception e) {
            if (null != mRhythmAdServerAPI && null != mRhythmAdServerAPI.rhythmAdParameters &&
                    null != mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd) {
                mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e);
            }
            // Null input or a non-numeric part returns 0.
            return 0;
        }
    }
}
