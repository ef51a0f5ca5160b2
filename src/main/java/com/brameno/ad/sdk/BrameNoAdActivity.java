/*
 * Shows one of three screens, chosen by the activityType extra. The object it works on comes from
 * ActivityIPCHelper under the ipckey extra, and the activity finishes at once when none is found.
 * Type 1 moves the BrameNoAd's ad view into this window and registers itself on the BrameNoAd as
 * fullscreenActivity and VideoAdActivityListener, whose closeActivity finishes it; it passes
 * pause, resume and back presses on to the ad. Types 2 and 3 hold the RhythmVideoAdInternal that
 * opened them and tell it when the user backs out.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.view.ClickHandler;
import com.brameno.ad.sdk.view.LandingPageUrlLoader;
import com.brameno.ad.sdk.view.NativeVideoPlayerView;
import com.brameno.ad.sdk.view.RhythmLandingPageView;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;
import com.brameno.ad.sdk.view.VideoAdActivityListener;

/**
 * The SDK's own screen: activityType 1 plays a fullscreen ad, 2 shows a landing page and 3 plays a
 * video that the ad asked for. The object it works on comes through the "ipckey" extra.
 */
public final class BrameNoAdActivity extends Activity implements VideoAdActivityListener {

    private int activityType;
    private BrameNoAd brameNoAd;
    private RhythmVideoAdInternal rhythmVideoAdInternal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        activityType = intent.getIntExtra("activityType", 0);
        Object[] params = ActivityIPCHelper.getParams(intent.getStringExtra("ipckey"));
        if (params == null || params.length == 0) {
            finish();
            return;
        }
        if (activityType == 1) {
            brameNoAd = (BrameNoAd) params[0];
            brameNoAd.fullscreenActivity = this;
            brameNoAd.videoAdActivityListener = this;
            RhythmVideoAdInternal adView = brameNoAd.rhythmVideoAdInternal;
            if (adView == null) {
                finish();
                return;
            }
            // A view can have only one parent, and the ad view still sits in the publisher's
            // BrameNoAd, so it is detached before it becomes this window's content.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            setContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            adView.startAd();
        } else if (activityType == 2) {
            rhythmVideoAdInternal = (RhythmVideoAdInternal) params[0];
            RhythmLandingPageView landingPageView = new RhythmLandingPageView(this, rhythmVideoAdInternal);
            setContentView(landingPageView);
            // LandingPageUrlLoader gets the same intent and reads the page to load from it.
            runOnUiThread(new LandingPageUrlLoader(landingPageView, intent));
        } else if (activityType == 3) {
            rhythmVideoAdInternal = (RhythmVideoAdInternal) params[0];
            String bridgeUrl = intent.getStringExtra("url");
            NativeVideoPlayerView playerView = new NativeVideoPlayerView(this, bridgeUrl);
            // The player view is registered for the VideoView's prepared, completion and error
            // callbacks. Its progress dialog is shown before the video URI is set. The URI is the
            // url query parameter of the bridge call.
            playerView.videoView = new VideoView(this);
            playerView.mediaControls = new MediaController(this);
            playerView.mediaControls.setAnchorView(playerView.videoView);
            playerView.videoView.setMediaController(playerView.mediaControls);
            playerView.videoView.setOnPreparedListener(playerView);
            playerView.videoView.setOnCompletionListener(playerView);
            playerView.videoView.setOnErrorListener(playerView);
            playerView.addView(playerView.videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            setContentView(playerView);
            playerView.progressDialog.show();
            playerView.videoView.setVideoURI(Uri.parse(ClickHandler.getQueryParameters(bridgeUrl, "url")));
        }
    }

    @Override
    public void onBackPressed() {
        if (activityType == 1) {
            if (brameNoAd.rhythmVideoAdInternal != null) {
                brameNoAd.rhythmVideoAdInternal.handleClick("sdk://onDeviceBackButtonPressed");
            }
            return;
        }
        // For types 2 and 3 the opening view is told once that the page was dismissed; the field
        // is cleared so that later back presses do not tell it again.
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.didDismissLandingPageView(true);
            rhythmVideoAdInternal = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activityType == 1 && brameNoAd != null) {
            brameNoAd.pauseAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (activityType == 1 && brameNoAd != null) {
            brameNoAd.resumeAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activityType == 1 && brameNoAd != null) {
            brameNoAd.fullscreenActivity = null;
            brameNoAd.videoAdActivityListener = null;
            // The held end event is dispatched here, after fullscreenActivity and the listener are
            // cleared, but only when the ad view is gone and an event was stored.
            if (brameNoAd.rhythmVideoAdInternal == null && brameNoAd.event != null) {
                brameNoAd.dispatchEvent(brameNoAd.event, brameNoAd.rhythmEventInfo);
            }
        }
    }

    @Override
    public void closeActivity() {
        finish();
    }
}
