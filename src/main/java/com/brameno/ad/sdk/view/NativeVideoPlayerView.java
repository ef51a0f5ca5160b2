/*
 * A black, full-size frame that listens to a MediaPlayer for a video ad. The loading dialog is
 * built here, dismissed and playback started once the player is prepared, and both completion and
 * errors end in onVideoComplete, which stops playback and backs out of the hosting activity.
 * videoView is never created here, so other code must assign it before any callback arrives.
 */
package com.brameno.ad.sdk.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brameno.ad.sdk.BrameNoAdActivity;

public final class NativeVideoPlayerView extends FrameLayout implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    public VideoView videoView = null;
    public MediaController mediaControls = null;
    public int position = 0;
    public ProgressDialog progressDialog;
    public Context context = null;
    public String bridgeUrl = "";

    public NativeVideoPlayerView(Context context, String bridgeUrl) {
        super(context);
        this.context = context;
        this.bridgeUrl = bridgeUrl;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        setBackgroundColor(Color.BLACK);
        setLayoutParams(params);
        // The dialog is only built here, not shown; onPrepared and onVideoComplete dismiss it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
    }

    public final void onCompletion(MediaPlayer mp) {
        onVideoComplete();
    }

    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Any playback error is handled the same way as a finished video.
        onVideoComplete();
        return false;
    }

    public final void onPrepared(MediaPlayer mp) {
        progressDialog.dismiss();
        // start waits until preparation is done, so playback never begins while the loading dialog
        // is still needed.
        videoView.start();
        videoView.requestFocus();
    }

    private void onVideoComplete() {
        // The cast assumes the view was created with a BrameNoAdActivity context; any other
        // context throws ClassCastException.
        BrameNoAdActivity brameNoAdActivity = (BrameNoAdActivity) getContext();
        if (brameNoAdActivity != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            videoView.stopPlayback();
            // Going through onBackPressed leaves it to the activity to decide how the ad screen is
            // left.
            brameNoAdActivity.onBackPressed();
        }
    }
}
