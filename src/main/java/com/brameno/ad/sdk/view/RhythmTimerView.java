/*
 * A transparent, fixed-size WebView overlay that shows a countdown page and drives it with
 * JavaScript calls. loadTimerHtml posts a TimerLoadTask to the UI thread, which records the page
 * URL and the duration and then loads the page. When that exact URL finishes loading,
 * AppWebViewClient calls net.rnmd.createTimer. The page answers through the WebTimerInterface
 * bridge, and a createTimer reply with return=true sets timerCreated. Pause, resume and
 * remaining-time updates are sent only once timerCreated is set, and every call goes through
 * performOnUiThread.
 */
package com.brameno.ad.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;

@SuppressLint("SetJavaScriptEnabled")
public final class RhythmTimerView extends RelativeLayout {
	WebView webView = null;
	/**
	 * Page scripts reach WebTimerInterface under this global name, e.g.
	 * rnmdBridgeCalls.onBridgeCalls(json).
	 */
	private final String TIMER_BRIDGE_NAME = "rnmdBridgeCalls";
	/**
	 * Only the bridge reply sets this, and nothing in this class clears it.
	 */
	boolean timerCreated = false;
	private boolean isPaused = false;
	int width;

	int height;
	private LinearLayout parentLinearLayout;
	LinearLayout webviewLinearLayout;
	String timerUrl = "";
	/**
	 * Only the whole seconds of this value reach the page: 30500 becomes createTimer(30, true).
	 */
	int totalDuration = 0;// totalduration in milliseconds
	RhythmVideoAdInternal rhythmVideoAdInternal;

	public RhythmTimerView(Context context,
			RhythmVideoAdInternal rhythmVideoAdInternal, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
		this.rhythmVideoAdInternal = rhythmVideoAdInternal;
		parentLinearLayout = new LinearLayout(context);
		webviewLinearLayout = new LinearLayout(context);

		RelativeLayout.LayoutParams parentParam = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The holder and the WebView both get exactly width by height pixels, while the outer
		// layouts wrap them.
		LinearLayout.LayoutParams linearParm = new LinearLayout.LayoutParams(
				width, height);
		parentLinearLayout.setLayoutParams(parentParam);
		webviewLinearLayout.setLayoutParams(linearParm);
		webView = new WebView(context);
		webView.setLayoutParams(linearParm);
		webviewLinearLayout.addView(webView);
		parentLinearLayout.addView(webviewLinearLayout);

		setLayoutParams(parentParam);
		addView(parentLinearLayout);
		webView.addJavascriptInterface(new WebTimerInterface(context),
				TIMER_BRIDGE_NAME);
		webView.setWebViewClient(new AppWebViewClient());
		
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollContainer(false);
		webView.getSettings().setNeedInitialFocus(false);
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		Util.enableChromeDebugging();
		webView.setBackgroundColor(Color.TRANSPARENT);
		setBackgroundColor(Color.TRANSPARENT);
		webView.setTag(RhythmConstants.UI_TAG_TIMER_WEBVIEW);
	}

	/**
	 * Wraps the script in a javascript: URL so that loadUrl runs it in the loaded page. Failures
	 * are passed to reportException and never thrown to the caller.
	 */
	final void injectJavascriptWrapper(final String js) {
		performOnUiThread(new Runnable() {
			public final void run() {
				try {
					webView.loadUrl(String.format("javascript:%s", js));
				} catch (Exception e) {
					if (rhythmVideoAdInternal != null
							&& rhythmVideoAdInternal.rhythmVideoAd != null) {
						rhythmVideoAdInternal.rhythmVideoAd
								.reportException(e);
					}
				}
			}
		});
	}

	/**
	 * Mark the timer to be paused
	 */
	public final void pauseTimer() {
		// The isPaused check keeps a second pause from being sent. Resume has no such check, so
		// every resume call after creation is sent.
		if (timerCreated && !isPaused) {
			isPaused = true;
			injectJavascriptWrapper("net.rnmd.pauseTimer()");
		}
	}

	/**
	 * Resume the timer from where it was pause
	 */
	public final void resumeTimer() {
		if (timerCreated) {
			isPaused = false;
			injectJavascriptWrapper("net.rnmd.resumeTimer()");
		}
	}
	
	
	/**
	 * This method injects the remaining time
	 * @param remainingTimeInSeconds
	 * remaining time of the video
	 */
	public final void injectRemainingTime(String remainingTimeInSeconds) {
		if(timerCreated) {
			// The text is pasted into the call as is, so it must be a JavaScript number literal
			// such as "12.5".
			injectJavascriptWrapper("net.rnmd.updateRemainingTime(" + remainingTimeInSeconds + ")");
		}
		
	}

	/**
	 * Loads the countdown page for an ad of durationMillis; its finishing creates the timer.
	 */
	final void loadTimerHtml(String url, int durationMillis) {
		performOnUiThread(new TimerLoadTask(this, url, durationMillis));
	}

	/**
	 * Takes the ad's new duration in seconds and counts down from it.
	 */
	public final void durationChanged(double durationSeconds) {
		// The cast truncates: 30.5 s gives 30500 ms and 0.0015 s gives 1 ms. The page only
		// receives the update if the timer already exists.
		totalDuration = (int) (durationSeconds * 1000);
		injectRemainingTime(String.valueOf(durationSeconds));
	}

	final void performOnUiThread(Runnable runnable) {
		// If the context is not an Activity, the runnable never runs, so nothing is loaded or
		// injected.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(runnable);
		}
	}

	public class WebTimerInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebTimerInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void onBridgeCalls(String jsonArgs) {
			try {
				ClickHandler.ClickEventType event = ClickHandler
				        .getEventType(jsonArgs);
				if (event != null) {
					switch (event) {
					case createTimer:
						// parseBoolean accepts only "true", in any letter case. Any other value
						// leaves timerCreated as it was.
						boolean isTimerCreated = Boolean
						        .parseBoolean(ClickHandler
						                .getQueryParameters(jsonArgs,
						                        "return"));
						if (isTimerCreated) {
							timerCreated = true;
						}
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				if (rhythmVideoAdInternal != null
						&& rhythmVideoAdInternal.rhythmVideoAd != null) {
					rhythmVideoAdInternal.rhythmVideoAd
							.reportException(e);
				}
			}
		}
	}

	private final class AppWebViewClient extends WebViewClient {
		public final void onPageStarted(final WebView view, final String url,
		        final Bitmap favicon) {

		}

		public final boolean shouldOverrideUrlLoading(final WebView view,
		        final String url) {
			// Returning false lets the WebView follow every navigation itself.
			return false;
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			// Only the URL stored by TimerLoadTask triggers creation, so any other page that
			// finishes loading is ignored.
			if(timerUrl.equals(url)) {
				injectJavascriptWrapper("net.rnmd.createTimer(" + totalDuration / 1000 + ", true)");
			}
		}
	}
}
