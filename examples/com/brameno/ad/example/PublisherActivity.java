package com.brameno.ad.example;

import android.app.Activity;
import android.os.Bundle;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.RhythmEventListener;

import java.util.HashMap;

/**
 * A publisher's screen: it shows a BrameNoAd, loads an ad from the configuration at the
 * "masterConfigUrl" extra, prints each event and starts the ad once it is loaded.
 */
public class PublisherActivity extends Activity {

    BrameNoAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = new BrameNoAd(this);
        setContentView(ad);
        // Must be set before loadAd, whose background job reads masterConfigUrl.
        ad.rhythmAdParameters.masterConfigUrl = getIntent().getStringExtra("masterConfigUrl");
        ad.rhythmAdParameters.getAppHashMap().put("placement", "preroll");
        ad.rhythmAdParameters.getAppHashMap().put("appId", "example");
        ad.addRhythmEventListener(new RhythmEventListener() {
            @Override
            public void onRhythmEvent(RhythmEvent event, HashMap<String, String> params) {
                System.out.println("RhythmEvent " + event + " " + params);
                // AdLoaded is the cue to start. Before an ad view exists, startAd returns without
                // doing anything.
                if (event == RhythmEvent.AdLoaded) {
                    ad.startAd();
                }
            }
        });
        // Comes last so that the listener is registered before any event can be sent.
        ad.loadAd();
    }
}
