/*
 * Holds one ad session's media list and flags; getCurrentMedia returns the item at the current
 * index.
 */
package com.brameno.ad.sdk.media;

import java.util.ArrayList;
import java.util.List;

public final class VideoAdSession {

    private String requestId;
    public boolean noAd = false;
    public List<Media> mediaList;
    private int currentMediaIndex;
    public int duration;
    public boolean directRequest = false;
    public String vastMediaFileJsonString;

    public VideoAdSession() {
        mediaList = new ArrayList<Media>();
        requestId = "-1";
    }

    public final Media getCurrentMedia() {
        // Returns null rather than throwing when the index falls outside the list, including when
        // the list is empty; the index starts at 0, so a non-empty list yields its first item.
        return currentMediaIndex >= 0 && currentMediaIndex < this.mediaList.size() ? this.mediaList.get(currentMediaIndex) : null;
    }

}
