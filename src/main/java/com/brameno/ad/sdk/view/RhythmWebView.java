/*
 * WebView that builds its own container tree: layout holds browserFrameLayout, which holds a
 * hidden black fullScreenContainer and mainView with this webview inside it. onShowCustomView
 * hides the webview and shows a supplied view full screen. onHideCustomView removes that view,
 * notifies the stored callback and shows the webview again. Only one custom view is held at a
 * time.
 */
package com.brameno.ad.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public final class RhythmWebView extends WebView {

	private RelativeLayout mainView;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private RelativeLayout browserFrameLayout;
	private FrameLayout fullScreenContainer;

	private static final RelativeLayout.LayoutParams COVER_SCREEN_PARAMS = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Static and shared by every instance; each constructor sets its gravity to CENTER again.
	 */
	private static FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	RelativeLayout layout;

	public RhythmWebView(Context context) {
		super(context);
		layout = new RelativeLayout(context);
		browserFrameLayout = new RelativeLayout(context);

		mainView = new RelativeLayout(context);
		mainView.setLayoutParams(COVER_SCREEN_PARAMS);

		fullScreenContainer = new FrameLayout(context);
		FULL_SCREEN_PARAMS.gravity = Gravity.CENTER;
		fullScreenContainer.setLayoutParams(FULL_SCREEN_PARAMS);
		fullScreenContainer.setBackgroundColor(Color.BLACK);
		fullScreenContainer.setVisibility(View.GONE);
		browserFrameLayout.addView(fullScreenContainer);
		// mainView is added after the container, so it sits above it in browserFrameLayout.
		browserFrameLayout.addView(mainView);
		layout.addView(browserFrameLayout, COVER_SCREEN_PARAMS);

		mainView.addView(this);

	}

	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

		// A second request while one view is showing is refused at once by telling the new
		// callback it is hidden.
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		// A null view is not added, but the callback is kept and the black container is still
		// shown.
		if (null != view) {	
			fullScreenContainer.addView(view);
		}
		customView = view;
		customViewCallback = callback;
		fullScreenContainer.setVisibility(View.VISIBLE);
		this.setVisibility(View.GONE);
	}

	public void onHideCustomView() {

		// Returns early when no custom view is showing.
		if (customView == null)
			return;

		customView.setVisibility(View.GONE);
		fullScreenContainer.removeView(customView);
		customView = null;
		fullScreenContainer.setVisibility(View.GONE);
		// The callback is told only after the view is removed and the container hidden.
		customViewCallback.onCustomViewHidden();
		this.setVisibility(View.VISIBLE);
	}

}
