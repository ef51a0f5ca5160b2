/*
 * Abstract base for playable media that fixes a URL, title and duration at construction; only the
 * duration is public.
 */
package com.brameno.ad.sdk.media;

public abstract class Media {

    private final String url;
    private final String title;
    public final int duration;

    public Media(String url, String title, int duration) {
        this.url = url;
        this.title = title;
        this.duration = duration;
    }
}
