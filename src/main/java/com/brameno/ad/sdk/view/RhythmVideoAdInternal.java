/*
 * Hosts a WebView-based video or display ad inside a FrameLayout, drives the ad's player page by
 * injecting JavaScript, and reacts to the page's bridge callbacks. createWebView builds the views
 * and registers WebAppInterface. AppWebViewClient loads the player template, injects the creative,
 * and turns other navigations into click-throughs. The page then calls onBridgeCalls, and
 * handleClick routes each event type to tracking, publisher events, layout changes or lifecycle
 * steps. Several java.util.Timer instances poll remaining time, check a heartbeat, watch for
 * stalls after resume and enforce load and start timeouts; the shared fields currentState, timeOut
 * and error_code decide how stopAd and bringDownAdView end the ad. Most view and script work is
 * posted to the host Activity's UI thread, so the Context passed in must be an Activity.
 */
package com.brameno.ad.sdk.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.ProxySettings;
import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.events.DisplayEventTracking;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.settings.SettingsContentObserver;
import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.util.MraidOrientation;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener only to timestamp taps on the ad WebView, and the landing-page
 * listener so that dismissing the in-app landing page feeds back into resume().
 */
public final class RhythmVideoAdInternal extends FrameLayout implements View.OnTouchListener, RhythmLandingPageViewListener {
    /**
     * The single WebView running the player template; every injected script targets it, and while
     * it is null injection does nothing.
     */
    RhythmWebView rhythmVpaidAdView;
    RhythmTimerView rhythmTimerView;
    RhythmSkipView rhythmSkipView;
    FrameLayout webViewLayout;
    Context context;
    public BrameNoAd rhythmVideoAd;
    FrameLayout mainWebviewLayout;
    /**
     * Calls into the player page's API; each one is sent through injectJavaScriptWrapper, which
     * adds the javascript: prefix.
     */
    private final String START_AD = "net.rnmd.vpaid.startAd();";
    private final String PAUSE_AD = "net.rnmd.vpaid.pauseAd();";
    private final String RESUME_AD = "net.rnmd.vpaid.resumeAd();";
    private final String STOP_AD = "net.rnmd.vpaid.stopAd();";
    private final String AD_SKIPPABLE = "net.rnmd.vpaid.getAdSkippableState();";
    private final String AD_REMAINING_TIME = "net.rnmd.vpaid.getAdRemainingTime();";
    private final String HEART_BEAT = "net.rnmd.vpaid.heartbeat();";
    private final String VPAID_BRIDGE_NAME = "rnmdBridgeCalls";
    private final String SKIP_AD = "net.rnmd.vpaid.skipAd();";
    private final String GET_DISPLAY_DATA = "net.rnmd.vpaid.getDisplayAdData();";
    private final String MRAID_SCHEME = "brameno.sdk.";
    /**
     * Format strings for MRAID updates: the first takes a boolean, the state one takes a
     * lower-case DisplayState name plus the position text built by getWebviewScreenSettings.
     */
    private final String MRAID_VIEWABLE = "mraid.internal.setProperties({viewable: %s});";
    private final String MRAID_INIT_VAR = "var brameno = brameno || {}; brameno.sdk = brameno.sdk || {};";
    private final String MRAID_STATE = "mraid.internal.setProperties({state: '%s',%s});";
    private final String DISPLAY = "display";
    private final String AD_TYPE = "adType";
    private final String ON_DEVICE_BACK_BUTTON_PRESSED = "sdk://onDeviceBackButtonPressed";
    VideoAdSession videoSession;
    String userAgent;
    String vpaidTemplate;
    /**
     * Cleared after the first template page finish, so the creative is injected once even if the
     * template page finishes loading again.
     */
    boolean loadingFirstTime;
    boolean adHasTimerDuration;
    /**
     * Heartbeat flag: HeartBeatCheck clears it before sending a heartbeat and the page's heartbeat
     * callback sets it again, so a value still false at the next tick means the page did not
     * answer.
     */
    boolean isBridgeAlive;
    private Button closeButton;
    RelativeLayout toolbar;
    RelativeLayout timerBar;
    RelativeLayout skipBar;
    RelativeLayout buttonTopBar;
    private boolean isFirstTimeToGetTotalDuration = true;//first time duration and progress cycle
    VpaidStatusTask vpaidStatusTask;
    private HeartBeatCheck heartBeatCheck;
    private AdPlayingCheck adPlayingCheck;
    Timer vpaidTimer;
    private Timer heartBeatTimer;
    private Timer adPlayingTimer;
    private Timer errorTimer;
    /**
     * Each Timer and TimerTask pair is created, scheduled and cancelled while holding its own
     * lock, because the tasks run on Timer threads while other calls arrive on the UI and bridge
     * threads.
     */
    private Object errorTimerSynchronizeObject;
    Object vpaidTimerSynchronizeObject;
    private Object heartBeatTimerSynchronizeObject;
    private Object adPlayingTimerSynchronizeObject;
    private final int CHECK_INTERVAL = 1000;
    private final int STOP_AD_INTERVAL = 500;
    /**
     * Holds one of the State constants; its initial 0 matches none of them until the first event
     * sets it.
     */
    int currentState;
    /**
     * Null until display markup finishes loading, when onPageFinished sets DEFAULT; expand and
     * resize requests are honoured only from DEFAULT.
     */
    DisplayState displayState;
    /**
     * Set by onAdStarted or by an onAdImpression bridge event, so onAdStarted dispatches and
     * tracks the impression only if neither has happened yet.
     */
    boolean isAdAckFired;
    private CheckErrorTask checkErrorTask;
    /**
     * Arms CheckErrorTask: a scheduled error timer ends the ad only if this is still true when it
     * fires, and every progress event sets it false.
     */
    boolean timeOut;
    private String previousTime;
    /**
     * Makes stop() send the stop script, or the viewable:false update for display ads, to the page
     * only once.
     */
    private boolean stopInjected;

    //Rendering parameter starts
    public HashMap<String, String> uiHashMap;
    boolean isSkippable;//Ad can access ui properties based on this.
    /**
     * showSkip shows the skip bar when this and isSkippable are both true, or when
     * showCloseOnExpand is set.
     */
    boolean isTimeToShowSkipButton;
    boolean allowBackButtonPress;
    boolean isCountDownTimerSetVisible;//Ad can control it
    /**
     * Last measured size of this view, kept so resetTimerAndSkipPosition recomputes widget margins
     * only when the size changes; the margin methods compute percentages from these values.
     */
    private int layoutHeight, layoutWidth;
    /**
     * Target of the last match found by shouldInterceptUrl; written and read only while holding
     * the urlMapRequestKeys lock.
     */
    private String urlMapTo;
    /**
     * Maps URL substrings to replacement URLs, filled and emptied by the map and unmap bridge
     * events; the map object is also the lock for itself and urlMapTo.
     */
    private HashMap<String, String> urlMapRequestKeys;
    /**
     * Code reported when the ad ends in error; dismissErrorTimer resets it to empty, so any code
     * must be set after a dismiss call.
     */
    private String error_code;
    private HashMap<String, String> errorHashmap;
    //Rendering parameters ends
    boolean showCloseBar;//heart beat to decide whether to show close button
    /**
     * Wall-clock deadline in milliseconds set by pause; resume() stops the ad instead of resuming
     * once the current time reaches it.
     */
    private long adResumeTimeOut;//Time out for an ad to resume
    /**
     * Set from didDismissLandingPageView; false makes the next resume() leave the ad paused, after
     * which resume() sets it back to true.
     */
    private boolean resumeAd;
    private boolean isLandingPageOpen;//whether landing page is open
    /**
     * Heartbeat period handed straight to Timer.schedule, which reads it in milliseconds; set by
     * setTimeoutValues, and it must be positive before a heartbeat timer starts because Timer
     * rejects a period of zero or less.
     */
    int heartbeatTimeout;
    double adResumeTimeoutMillis;
    public boolean startAdInjected;
    private final String CUSTOM_CLOSE_KEY = "customClose";
    private String vpaidErrorUrl;
    public boolean isDisplayAd;

    //Mraid parameter starts
    boolean isDisplayAdDataLoading;
    /**
     * Inner HTML returned by the page through getDisplayAdData for a display ad.
     */
    String displayAdDataString;
    boolean isFullscreen;//whether the ad is shown fullscreen or inline
    RhythmExpandView rhythmExpandView;
    /**
     * Ad WebView position and size in dip, captured by setWebViewDefaults, restored on collapse
     * and reported to MRAID as default properties.
     */
    private int defaultX, defaultY, defaultWidth, defaultHeight;
    int screenWidth, screenHeight;
    private final int WIDGET_SIZE = 0;
    /**
     * Tracking URLs keyed by bridge host; handleClick fires an entry on matching mraid or vpaid
     * calls, every time when it is marked always and otherwise only once.
     */
    HashMap<String, DisplayEventTracking> displayEventTracking;
    String javascriptOnLoad;
    String javascriptOnDisplay;
    boolean showCloseOnExpand;
    private boolean forceOrientation;
    private boolean allowOrientationChange;
    /**
     * Orientation captured before expanding and restored by unExpandView on collapse.
     */
    private int activityOrientation;
    /**
     * Orientation requested through setOrientationProperties, as an ActivityInfo value;
     * UNSPECIFIED means the ad asked for none.
     */
    private int mraidBridgeForceOrientation;
    private boolean isOrientationAppliedToFullscreen;
    /**
     * Saved by saveActivityOrientationBeforeAdOnscreen and restored by bringDownAdView when the ad
     * is torn down.
     */
    int activityOrientationBeforeAdOnscreen;
    /**
     * x, y, width and height in dip of the resized or expanded view, in that order;
     * onConfigurationChanged uses them to reposition a resized ad after rotation.
     */
    private int[] resizedProperties;
    private String adLoadedUrl;
    //Mraid parameter ends
    RhythmAdParameters rhythmAdParameters;
    /**
     * Time of the last ACTION_DOWN on the ad WebView; onAdClickThru opens a landing page only if a
     * click follows such a tap closely.
     */
    private long mLastTapTime;
    SettingsContentObserver mSettingsContentObserver;
    private Vibrator vibrator;

    /**
     * Only stores defaults, the session, the owner and the parameters, and reads the UI map and
     * fullscreen flag; the views are built later by createWebView, and parameters must not be
     * null.
     */
    public RhythmVideoAdInternal(final Context context, VideoAdSession videoSession, BrameNoAd brameNoAd, RhythmAdParameters parameters) {
        super(context);
        this.rhythmVpaidAdView = null;
        this.rhythmTimerView = null;
        this.rhythmSkipView = null;
        this.webViewLayout = null;
        this.mainWebviewLayout = null;
        this.userAgent = "";
        this.vpaidTemplate = "";
        this.loadingFirstTime = true;
        this.adHasTimerDuration = false;
        this.isBridgeAlive = true;
        this.errorTimerSynchronizeObject = new Object();
        this.vpaidTimerSynchronizeObject = new Object();
        this.heartBeatTimerSynchronizeObject = new Object();
        this.adPlayingTimerSynchronizeObject = new Object();
        this.isSkippable = true;
        this.isTimeToShowSkipButton = false;
        this.allowBackButtonPress = true;
        this.isCountDownTimerSetVisible = true;
        this.urlMapTo = "";
        this.urlMapRequestKeys = new HashMap<String, String>();
		this.error_code = "";
		this.errorHashmap = new HashMap<String,String>();
        this.showCloseBar = true;
        this.adResumeTimeOut = 0;
		this.resumeAd = true;
		this.isLandingPageOpen = false;
		this.heartbeatTimeout = 0;
		this.adResumeTimeoutMillis = 0;
		this.startAdInjected = false;
		this.vpaidErrorUrl = "";
		this.isDisplayAd = false;
		this.isDisplayAdDataLoading = false;
		this.displayAdDataString = "";
		this.isFullscreen = false;
		this.rhythmExpandView = null;
		this.defaultX = 0;
		this.defaultY = 0;
		this.defaultWidth = 0; 
		this.defaultHeight = 0;
		this.screenWidth = 0; 
		this.screenHeight = 0;
		this.displayEventTracking = new HashMap<String, DisplayEventTracking>();
		this.javascriptOnLoad = "";
		this.javascriptOnDisplay = "";
		this.showCloseOnExpand = false;
		this.forceOrientation = false;
		this.allowOrientationChange = true;
		this.activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		this.mraidBridgeForceOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		this.isOrientationAppliedToFullscreen = false;
		this.activityOrientationBeforeAdOnscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		this.resizedProperties = new int[4];
		this.adLoadedUrl = "";
		this.mLastTapTime = 0;
		this.mSettingsContentObserver = null;
		this.vibrator = null;
		this.context = context;			
		this.videoSession = videoSession;
        this.rhythmVideoAd=brameNoAd;
        this.rhythmAdParameters = parameters;
        this.uiHashMap = rhythmAdParameters.getUiHashMap();
        this.isFullscreen = rhythmAdParameters.isFullscreen();
	}
    
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
		try {
			if (rhythmVpaidAdView != null && v.getId() == rhythmVpaidAdView.getId()) {				
				if (event.getAction() == MotionEvent.ACTION_DOWN ){//Record only down
					mLastTapTime = Calendar.getInstance().getTimeInMillis();
					
					RLog.d("Touched in webview, time: "+mLastTapTime);
				}
			}
		}
		catch (Exception e) {
			this.rhythmVideoAd.reportException(e, true,"");
		}		
		// Returning false leaves the touch unconsumed, so the WebView still receives every event
		// and handles clicks normally.
		return false;
	}

    /**
     * Builds three layers inside mainWebviewLayout: the ad WebView's layout filling the space, a
     * bottom toolbar with a Close button that starts hidden, and a top bar that later holds the
     * skip and timer widgets. An exception is reported and the partly built layout is still
     * returned.
     */
    final FrameLayout addWebViewLayout() {
    	try {
			mainWebviewLayout = new FrameLayout(context);			
			webViewLayout = new FrameLayout(context);
			FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.webViewLayout.setLayoutParams(webViewParams);		
			//run webview inside framelayout
			if (rhythmVpaidAdView != null) {				
				RelativeLayout layout = rhythmVpaidAdView.layout;			
				if (layout != null) {
					webViewLayout.addView(layout);
				}
			}		
			 mainWebviewLayout.addView(webViewLayout);
	
			// 50 dp in pixels: at density 2.0 the toolbar is 100 px high and the Close button 90
			// px.
			int widthHeightInDP = 50;
			if (this.getResources()!=null) {
				widthHeightInDP = (int) (50 * this.getResources().getDisplayMetrics().density);
			}
			
			toolbar = new RelativeLayout(context);
			toolbar.setId(102);
			FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widthHeightInDP);
			toolbarParams.gravity = Gravity.BOTTOM;
			toolbar.setLayoutParams(toolbarParams);
			toolbar.setBackgroundColor(0xFF585757);
			
			closeButton = new Button(context);
			closeButton.setId(101);
			RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, widthHeightInDP-10);
			closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			closeButton.setLayoutParams(closeButtonParams);
			closeButton.setText("Close");
			toolbar.addView(closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {					
				@Override
				public final void onClick(View v) {
					userClose();																			
				}
			});
			mainWebviewLayout.addView(toolbar);
			//Set visibility of toolbar to GONE initially.
			toolbar.setVisibility(View.GONE);
			
			buttonTopBar = new RelativeLayout(context);
			buttonTopBar.setId(1020);
			FrameLayout.LayoutParams buttonTopBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonTopBarParams.gravity = Gravity.TOP;
			buttonTopBar.setLayoutParams(buttonTopBarParams);
			mainWebviewLayout.addView(buttonTopBar);					
		}	
	    catch (Exception e) {
	    	if (this.rhythmVideoAd != null) {
	    		this.rhythmVideoAd.reportException(e, true,"");
	    	}
	    }
		return this.mainWebviewLayout;		
	}
    
    /**
     * Fires close tracking, tells the publisher the user closed the ad, then stops it; used by the
     * Close button, the onAdUserClose bridge event and display-ad skips.
     */
    private void userClose() {
    	fireEvent("close");
    	dispatchEventToPublisher(RhythmEvent.AdUserClose, "sdk://customEvent");
		stop();
    }
		
	final void setSkipButtonLayoutParams() {
		if (rhythmSkipView != null && skipBar != null) {
			skipBar.setLayoutParams(getSkipLayoutParams());
			skipBar.requestLayout();		
		}
	}
	
	final void setTimerLayoutParams() {
		if (rhythmTimerView != null && timerBar != null) {
			timerBar.setLayoutParams(getTimerLayoutParams());
			timerBar.requestLayout();
		}
	}
	
	/**
	 * Recomputes widget margins only when this view's size differs from the last recorded one,
	 * such as after rotation. The new size is recorded even when the bars do not exist yet, so
	 * bars added later position themselves with it.
	 */
	public final void resetTimerAndSkipPosition() {
		try {
			this.requestLayout();
			int newHeight = this.getHeight();
			int newWidth = this.getWidth();
			//calculate new layout params when screen rotates.
			if (newHeight != layoutHeight || newWidth != layoutWidth) {					
				//Remember the current layout height and width 				
				layoutHeight = newHeight;
				layoutWidth = newWidth;
				
				setSkipButtonLayoutParams();
				setTimerLayoutParams();
			}
		}
		catch (Exception e) {
			RLog.d("Exception in resetTimerAndSkipPosition: "+e);
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.reportException(e,true,"");
			}
		}
	}
	
	/**
	 * A value containing px is run through dp-to-pixel conversion, and anything else is read as a
	 * percentage of currentSize, so "25%" of 400 gives 100. A non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	final int getWidgetSize(String size, int currentSize) {
		int width = 0;
		String stringWidth;
		if (size.contains("px")) {
			stringWidth = size.replace("px", "");
			if (!Util.isNull(stringWidth)) {					
				width = Util.convertDpToPixels(Integer.parseInt(stringWidth), context);
			}
		}
		else {
			stringWidth = size.replace("%", "");				
			if (!Util.isNull(stringWidth)) {					
				double percentWidth = Double.parseDouble(stringWidth);
				width = (int) (currentSize * (percentWidth / 100));
			}
		}
		return width;
	}
	
    /**
     * Reads a JSON position such as {"top":"10%","right":"5px"} from the UI map; top wins over
     * bottom and right over left. Alignment rules go on the returned bar params, while margins go
     * on the skip view's inner layout. Percentages use the view size minus half the widget: height
     * 800 with a 60 px widget gives 770, so "10%" yields 77.
     */
    private RelativeLayout.LayoutParams getSkipLayoutParams() {		
		RelativeLayout.LayoutParams  skipLayoutParams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);			
		int parentWidth = layoutWidth;	
		int parentHeight = layoutHeight;		
		if (this.rhythmSkipView != null) {
			parentHeight -= (this.rhythmSkipView.height/2);
			parentWidth -= (this.rhythmSkipView.width/2);
			int topMargin = 0 ,rightMargin = 0, leftMargin = 0, bottomMargin = 0;
			String key = "skipButtonPosition";
			if (this.isDisplayAd) {
				key = "closeDisplayButtonPosition";
			}
			// Without a position entry the bar keeps WRAP_CONTENT and zero margins with no
			// alignment rule, so it sits at the top left.
			if (uiHashMap.containsKey(key)) {
				try {
					String value = uiHashMap.get(key);
					if (!Util.isNull(value)) {
						JSONObject jsonData = new JSONObject(value);
						if (jsonData.has("top")) {
							skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							topMargin = getSize(jsonData.getString("top").trim(),parentHeight);									
						}
						else if (jsonData.has("bottom")) {
							skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							bottomMargin = getSize(jsonData.getString("bottom").trim(),parentHeight);
						}									
						
						if (jsonData.has("right")) {
							skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							rightMargin = getSize(jsonData.getString("right").trim(),parentWidth);
						}
						else if (jsonData.has("left")) {
							skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							leftMargin = getSize(jsonData.getString("left").trim(),parentWidth);
						}
					}					
				}
				catch (JSONException jsonException) {
					if (this.rhythmVideoAd != null) {
						this.rhythmVideoAd.reportException(jsonException, true, "");
					}
				}
				catch (Exception e) {
					if (this.rhythmVideoAd != null) {
						this.rhythmVideoAd.reportException(e, true, "");
					}
				}				
			}		
			LinearLayout.LayoutParams skipViewParams = new LinearLayout.LayoutParams(this.rhythmSkipView.width, this.rhythmSkipView.height);
			skipViewParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);			
			this.rhythmSkipView.webviewLinearLayout.setLayoutParams(skipViewParams);
			this.rhythmSkipView.requestLayout();
		}
		return skipLayoutParams;
	}
		
	/**
	 * Same positioning as the skip widget, but keyed by countDownTimerPosition and with the full
	 * widget size subtracted: height 800 with a 60 px timer gives 740, so "10%" yields 74.
	 */
	private  RelativeLayout.LayoutParams getTimerLayoutParams() {		
		RelativeLayout.LayoutParams  timerParams = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);			
		int parentWidth = layoutWidth;	
		int parentHeight = layoutHeight;
		if (this.rhythmTimerView != null) {
			parentHeight =  parentHeight-this.rhythmTimerView.height;
			parentWidth = parentWidth-this.rhythmTimerView.width;
			int topMargin = 0 ,rightMargin = 0, leftMargin = 0, bottomMargin = 0;
			String key = "countDownTimerPosition";
			if (uiHashMap.containsKey(key)) {
				try {
					String value = uiHashMap.get(key);
					
					if (!Util.isNull(value)) {
						JSONObject jsonData = new JSONObject(value);
						if (jsonData.has("top")) {
							timerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							topMargin = getSize(jsonData.getString("top").trim(),parentHeight);									
						}
						else if (jsonData.has("bottom")) {
							timerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							bottomMargin = getSize(jsonData.getString("bottom").trim(),parentHeight);
						}									
						
						if (jsonData.has("right")) {
							timerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							rightMargin = getSize(jsonData.getString("right").trim(),parentWidth);
						}
						else if (jsonData.has("left")) {
							timerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							leftMargin = getSize(jsonData.getString("left").trim(),parentWidth);
						}
					}					
				}
				catch (JSONException jsonException) {
					if (this.rhythmVideoAd != null) {
						this.rhythmVideoAd.reportException(jsonException, true, "");
					}
				}
				catch (Exception e) {
					if (this.rhythmVideoAd != null) {
						this.rhythmVideoAd.reportException(e, true, "");
					}
				}				
			}		
				
			LinearLayout.LayoutParams timerViewParams = new LinearLayout.LayoutParams(this.rhythmTimerView.width, this.rhythmTimerView.height);				
			timerViewParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);				
			this.rhythmTimerView.webviewLinearLayout.setLayoutParams(timerViewParams);
			this.rhythmTimerView.requestLayout();
		}
		return timerParams;		
	}
	
	/**
	 * Unlike getWidgetSize, a px value is used as raw pixels: "12px" gives 12, while "50%" of 300
	 * gives 150. A non-numeric value throws to the caller, which reports it.
	 */
	private static int getSize(String size, int currentSize) {
		int width = 0;
		String stringWidth = "";
		if (size.contains("px")) {
			stringWidth = size.replace("px", "");
			if (!Util.isNull(stringWidth)) {					
				width = Integer.parseInt(stringWidth);
			}
		}
		else {
			stringWidth = size.replace("%", "");				
			if (!Util.isNull(stringWidth)) {					
				double percentWidth = Double.parseDouble(stringWidth);
				width = (int) (currentSize * (percentWidth / 100));
			}
		}
		return width;
	}
	
	/**
	 * Cancels and drops the polling timer and task; a cancelled TimerTask cannot be scheduled
	 * again, so startAdCountDownTimer always creates fresh ones after this.
	 */
	final void stopAdCountDownTimer() {
		synchronized (vpaidTimerSynchronizeObject) {
			if(vpaidTimer!=null){
				vpaidTimer.cancel();
				vpaidTimer=null;
			}
			if(vpaidStatusTask!=null){
				vpaidStatusTask.cancel();
				vpaidStatusTask=null;
			}
		}
	}	
	
	/**
	 * Video ads only. stopHeartBeatTimer clears showCloseBar, so it is set back to true here to
	 * let HeartBeatCheck send heartbeats. The argument is only the first delay; the period is the
	 * heartbeatTimeout field.
	 */
	final void startHeartBeatTimer(int heartBeatTimeout) {
		if (!this.isDisplayAd) {//use for preroll only
			this.stopHeartBeatTimer();
			synchronized (heartBeatTimerSynchronizeObject) {
				this.showCloseBar = true;
				this.isBridgeAlive = true;
				if(this.heartBeatTimer==null){
					this.heartBeatTimer = new Timer();//timer used to manage heart beat of preroll
				}
				if (this.heartBeatCheck == null) {
					this.heartBeatCheck = new HeartBeatCheck();//timer task used to manage heart beat of preroll
				}
				this.heartBeatTimer.schedule(heartBeatCheck, heartBeatTimeout, this.heartbeatTimeout);
			}			
		}		
	}

	/**
	 * Setting isBridgeAlive back to true keeps a later restart from reporting a missed answer left
	 * over from this run.
	 */
	private void stopHeartBeatTimer() {
		synchronized (heartBeatTimerSynchronizeObject) {
			this.showCloseBar = false;
			this.isBridgeAlive = true;
			if(this.heartBeatTimer!=null){
				this.heartBeatTimer.cancel();
				this.heartBeatTimer=null;
			}
			if(this.heartBeatCheck != null) {
				this.heartBeatCheck.cancel();
				this.heartBeatCheck=null;
			}			
		}
	}
		
	/**
	 * Stops the stall check that resume() schedules; pause calls it before pausing a video ad.
	 */
	final void stopAdRemainingCheckTimer() {
		synchronized (adPlayingTimerSynchronizeObject) {
			if(adPlayingTimer!=null){
				adPlayingTimer.cancel();
				adPlayingTimer=null;
			}
			if (adPlayingCheck != null) {
				adPlayingCheck.cancel();
				adPlayingCheck = null;
			}
		}		
	}
	
	/**
	 * Hides the timer bar, then shows it again only if visibility is currently allowed; a missing
	 * bar is ignored.
	 */
	final void setTimerVisibility() {
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					if (null != timerBar) {
						timerBar.setVisibility(View.GONE);
						if (isCountDownTimerSetVisible) {
							timerBar.setVisibility(View.VISIBLE);
						}
					}
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true, "");
					}
				}
			}
		});
	}
			
	/**
	 * View tracking fires on the calling thread. The rest runs on the UI thread and only on the
	 * first change to playing, so repeated start events have no further effect.
	 */
	public final void onAdStarted(final String bridgeParams) {
		//fire view tracking
		if (rhythmVideoAd != null) {
			rhythmVideoAd.fireTracking("view");
		}
		final Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {				
			@Override
			public final void run() {
				try {
					if (currentState != State.playing) {
						if (isDisplayAd) {							
							((Activity) getContext()).runOnUiThread(new Runnable() {
								public final void run() {									
									setViewableProperty(true);
								}
							});
						}
						if (null != rhythmVideoAd) {
							rhythmVideoAd.resizeAdView();
						}
						currentState = State.playing;
						timeOut = false;
						dismissErrorTimer();
						
						// The impression goes out at most once per ad; an earlier onAdImpression
						// bridge event also sets this flag.
						if (!isAdAckFired) {
							isAdAckFired = true;
							dispatchEventToPublisher(RhythmEvent.AdImpression, bridgeParams);
							fireEvent("Impression");
							fireEvent("creativeView");
						}
						// Runs before the bars are added below, so it records the current size and
						// the later addSkipBar and addTimerBar calls position the widgets with it.
						resetTimerAndSkipPosition();//after ad start, reset the widgets layout properly
		
						// Asks the page for its skippable state; the answer comes back through
						// WebAppInterface.getAdSkippableState.
						injectJavaScriptWrapper(AD_SKIPPABLE);						
		
						// If ad is display ad then skipping ad should be false at
						// first.
						if (!isFullscreen && isDisplayAd) {
							isSkippable = false;
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								//Add the skip and timer widgets once the ad has started
								addSkipBar();
								addTimerBar();
							}
						});
						
						dispatchEventToPublisher(RhythmEvent.AdStarted, bridgeParams);
					}
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true, "");
					}
				}
			}
		});
	}

	/**
	 * Adds the skip widget to the top bar hidden; showSkip decides later when it appears.
	 * buttonTopBar must already exist from addWebViewLayout.
	 */
	private void addSkipBar() {
		skipBar = new RelativeLayout(context);
		skipBar.setId(800);
		if (rhythmSkipView != null) {
			skipBar.addView(rhythmSkipView);
		}
		buttonTopBar.addView(skipBar);
		setSkipButtonLayoutParams();
		skipBar.setVisibility(View.GONE);
	}

	/**
	 * Adds the countdown widget to the top bar hidden; setTimerVisibility shows it once a
	 * remaining time or duration arrives.
	 */
	private void addTimerBar() {
		timerBar = new RelativeLayout(context);
		timerBar.setId(103);
		if (rhythmTimerView != null) {
			timerBar.addView(rhythmTimerView);
		}
		if (timerBar != null) {
			buttonTopBar.addView(timerBar);
		}
		setTimerLayoutParams();
		timerBar.setVisibility(View.GONE);
	}
		
	/**
	 * Shows the skip bar when the ad is skippable and its delay has passed, or when an expanded or
	 * resized display ad needs a close control; otherwise hides it.
	 */
	final void showSkip() {
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					if (skipBar != null) {						
						if ((isSkippable && isTimeToShowSkipButton) || showCloseOnExpand) {
							skipBar.setVisibility(View.VISIBLE);
						}
						else {
							skipBar.setVisibility(View.GONE);
						}
					}
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true, "");
					}
				}
			}
		});
	}
		
	/* Returns false for tel, mailto and market links, which are handed to other apps,
	 * and true for all other schemes.
	 */
	public final boolean shouldStartLoadForRequestWithURL(String landingURL) {
		// Starts true, so any scheme not handled below, such as http or https, is loaded in the
		// landing page.
		boolean shouldStart = true;
		try {
			if (Util.isNull(landingURL)) {
				return false;
			}				
			RLog.d("============Checking clickthru scheme =========== "+ClickHandler.getUriScheme(landingURL));
			RLog.d("============Checking clickthru host=========== "+ClickHandler.getHost(landingURL));			  
			String scheme = ClickHandler.getUriScheme(landingURL);
			
			
			if (Util.isNull(scheme)) {
				shouldStart = false;
			}
			else {
				String host = ClickHandler.getHost(landingURL);
				
				// ACTION_DIAL opens the dialer with the number filled in; no call is placed.
				if (scheme.equals("tel")) {
					shouldStart = false;
					Intent telIntent = new Intent(Intent.ACTION_DIAL);
					telIntent.setData(Uri.parse(landingURL));
					telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(telIntent);	
					dispatchAdOpenedExternalApp();
				}
				else if (scheme.equals("mailto")) {
					shouldStart = false;
					setEmailIntent(context, landingURL);
					dispatchAdOpenedExternalApp();
				}
				else if (scheme.equals("market") || ((host.equals("play.google.com") || host.equals("market.android.com")) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT))) {
					// Reached for store-scheme links, and for web store hosts only before KitKat;
					// from KitKat on those hosts fall through and load like any web link. If no
					// app can take the intent, shouldStart returns to true and the link loads in
					// the landing page.
					shouldStart = false;
					try {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingURL));
						context.startActivity(myIntent);
						dispatchAdOpenedExternalApp();
					}
					catch (ActivityNotFoundException ae) {
						shouldStart = true;
						if (this.rhythmVideoAd != null) {
							this.rhythmVideoAd.reportException(ae, true, "");
						}
					}					
				}
			}
		}
		catch (Exception e) {
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.reportException(e, true, "");
			}
		}		
		return shouldStart;
	}

	/**
	 * Parses the mailto link into recipient, subject and body extras for a send intent; a missing
	 * mail app or a link that is not mailto is only logged.
	 */
	private static void setEmailIntent(Context context, String landingURL) {
		if (MailTo.isMailTo(landingURL)) {
			MailTo mailTo = MailTo.parse(landingURL);
			String mailURL = String.format("mailto:%s", landingURL);
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
			emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(emailIntent);
			}
			catch (ActivityNotFoundException e) {
				RLog.e("Sorry, mail is not enabled on this device ====="+mailURL);
			}
		}
		else {
			RLog.e("Not a valid email ====="+landingURL);
		}
	}
			
	/**
	 * Pauses the ad, fires click tracking unless doNotTrack is set, then opens the in-app landing
	 * page for a usable URL. An empty URL, the text undefined, or a tel, mailto or store link
	 * handed to another app opens no landing page.
	 */
	private void onAdClickThru(final String url, final boolean doNotTrack) {		
		pause("");
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {				
			@Override
			public final void run() {
				try {
					RLog.d("==================== doNotTrack boolean "+doNotTrack);
					if (!doNotTrack) {
						fireEvent("ClickTracking");
					}					
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true, "");
					}
				}
			}
		});
		
		if (!Util.isNull(url) && !url.equalsIgnoreCase("undefined") && shouldStartLoadForRequestWithURL(url)) {
			// Launch the url in new activity with custom web view to avoid
			// multiple open in external
			// browser
			long clickTimeStamp = Calendar.getInstance().getTimeInMillis();
			long tapTimeoutPeriodMillis = 1000;  //Default value for last tap expiry period. It is in milli seconds.
			
			if (rhythmAdParameters.tapExpireTime > 0) {
				tapTimeoutPeriodMillis = rhythmAdParameters.tapExpireTime;
			}
			
			// The click counts only if it follows a real tap: with the default 1000 ms, a tap at
			// 10000 and a click at 10600 open the page, while a click at 11200 is ignored.
			// mLastTapTime 0 means no tap has been seen.
			if (mLastTapTime > 0 && ((clickTimeStamp - mLastTapTime) < tapTimeoutPeriodMillis)) {
				//execute click.if last tap is not expired.
				Intent intent = new Intent(context, BrameNoAdActivity.class);
				// Blocks a second landing page while one is open; resume() clears the flag when
				// the page is dismissed.
				if (!isLandingPageOpen) {
					try {
						isLandingPageOpen = true;
						intent.putExtra("activityType", 2);
						intent.putExtra("url", url);
						// Hands this view to the landing-page activity through the IPC helper key.
						intent.putExtra("ipckey",ActivityIPCHelper.putParams(this));
						getContext().startActivity(intent);
						dispatchEventToPublisher(RhythmEvent.AdOpenedLandingPage, "sdk://customEvent");							
					}
					catch (Exception e) {
						if (this.rhythmVideoAd != null) {
							this.rhythmVideoAd.reportException(e, true, "");
						}
					}													
				}
			}
		}
	}
	
	private void dispatchAdOpenedExternalApp() {
		dispatchEventToPublisher(RhythmEvent.AdOpenedExternalApp, "sdk://customEvent");
	}
	
	/*
	 * Private method to access vastTracking headers dictionary
	 */	
	private HashMap<String, Headers> getVastTrackingHeaders (String event) {			
		// Returns the per-host header table configured for the event, or an empty map when there
		// is none or the event is absent.
		HashMap<String, HashMap<String, Headers>> vastTrackingHeaders = rhythmAdParameters.vastTrackingHeaders;
		HashMap<String, Headers> trackingHeaders = new HashMap<String, Headers>();
		if (vastTrackingHeaders != null) {
			if (vastTrackingHeaders.containsKey(event)) {
				trackingHeaders = vastTrackingHeaders.get(event);					
			}				
		}
		return trackingHeaders;
	}
	
	/**
	 * Fires each URL through one new server API object. Each URL's host is matched against every
	 * header-table key as a regular expression over the whole host, and the headers of the first
	 * matching key are sent; with no match, empty headers are used. A null list fires nothing.
	 */
	private void executeUrl(String event, Iterable<String> urls, HashMap<String, Headers> trackingHeaders) {
		RhythmAdServerAPI apiModule = new RhythmAdServerAPI(this.context,rhythmAdParameters);
		try {				
			if (urls != null) {				
				for (String url : urls) {
					String host = "";
					if (!Util.isNull(url)) {
						Uri uri = Uri.parse(url);
						if (uri.getHost() != null) {								
							host = uri.getHost();								
						}
					}
					
					HashMap<String, String> vastTrackingHeaders = new HashMap<String, String>();
					if (trackingHeaders != null) {
						for (String key : trackingHeaders.keySet()) {
							// HashMap iteration order is unspecified, so when several patterns
							// match one host, which set of headers is sent is not fixed.
							boolean found = Pattern.matches(key, host);
							RLog.d("======Event tracking =================== " +host+" , "+key+" , "+found);
							if (found) {
								vastTrackingHeaders = trackingHeaders.get(key).vastTrackingHeaders;
								break;
							}
						}
					}
					apiModule.executeTrackingUrl(event, url, vastTrackingHeaders, this.rhythmVideoAd, null);
				}				
			}			
		}
		catch (Exception e) {
			RLog.e(e,"URL error");
			if (apiModule.rhythmAdParameters != null && apiModule.rhythmAdParameters.mBrameNoAd != null) {
				apiModule.rhythmAdParameters.mBrameNoAd.reportException(e, true, "");
			}
		}
	}
		
	/**
	 * Fires the current media's tracking URLs for the event with matching headers. The four
	 * progress events also mark their slot in firedTrackingUrlsArray: firstQuartile 0, midpoint 1,
	 * thirdQuartile 2, complete 3. With no current media nothing is fired.
	 */
	final void fireEvent(String eventName) {
		try {
			AdMedia currentMedia = (AdMedia) videoSession.getCurrentMedia();
			if (currentMedia != null) {
				HashMap<String, Headers> trackingHeaders = getVastTrackingHeaders(eventName);				
				Iterable<String> urlsToFire = currentMedia.getTrackingUrls(eventName);
				
				executeUrl(eventName, urlsToFire, trackingHeaders);
								
				if (eventName.equals("firstQuartile")) {
					currentMedia.firedTrackingUrlsArray[0] = true;
				}
				else if (eventName.equals("midpoint")) {
					currentMedia.firedTrackingUrlsArray[1] = true;
				}
				else if (eventName.equals("thirdQuartile")) {
					currentMedia.firedTrackingUrlsArray[2] = true;
				}
				else if (eventName.equals("complete")) {
					currentMedia.firedTrackingUrlsArray[3] = true;
				}
				RLog.d("*******************tracking urls ***********"+eventName +" = "+currentMedia.getTrackingUrls(eventName)+" , " + trackingHeaders);
			}			
		}
		catch (Exception e) {
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.reportException(e, true,"");
			}
		}
	}
		
	/**
	 * Runs on the UI thread. In error state, unless the request was cancelled, it fires Error
	 * tracking (except for NO_AD) and brings the ad down with AdError. Otherwise it brings the ad
	 * down with AdStopped, but only after startAd has run, and the stopped state keeps that branch
	 * from repeating.
	 */
	final void stopAd(final String bridgeParams) {
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {			
			public final void run() {
				try {
					timeOut = false;
					if (currentState == State.error && null != rhythmVideoAd && !rhythmVideoAd.mIsAdRequestCancelled) {
						if (!error_code.trim().equals(NoAdReason.NO_AD.toString())) {
							fireEvent("Error");
						}
						
						// When onAdError stored the page's parameters, its bridge URL is reused;
						// otherwise a query carrying only error_code is built.
						String queryString;
						// Prepare the vpaid event query params
						if (null != errorHashmap && !errorHashmap.isEmpty()) {
							queryString = vpaidErrorUrl;	
						}
						else {
							// Create the HashMap and put the errorcode in params
							errorHashmap = new HashMap<String, String>();
							errorHashmap.put("errorCode", error_code);
							queryString = "sdk://customEvent"+ClickHandler.getConvertedVpaidEventQueryString(errorHashmap);
						}
						
						bringDownAdView(RhythmEvent.AdError, queryString);
					}
					else if (currentState != State.stopped && startAdInjected) {
						currentState = State.stopped;						
						bringDownAdView(RhythmEvent.AdStopped, bridgeParams);
					}
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true, "");
					}
				}
			}
		});
	}
	
	/**
	 * Removes the layout observer and cancels the countdown, heartbeat and error timers, then
	 * requests transient music-stream audio focus with a listener that ignores changes.
	 */
	private void stopAllTimers() {
		if (this.rhythmVideoAd != null) {
			this.rhythmVideoAd.removeLayoutObserver();
		}

		stopAdCountDownTimer();//Stop count down.
		stopHeartBeatTimer();//stop heart beat		
		dismissErrorTimer();//Dismiss error timer		

		//Request transient audio focus
		try {
			AudioManager am =(AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
			if (am != null) {				
				AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener(){
					@Override
					public void onAudioFocusChange(int focusChange) {
					}					
				};				
				am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			}
			
		}
		catch (java.lang.Exception e){
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.reportException(e, true,"");
			}
		}
		
	}
	
	/**
	 * Final teardown: reports the event for tracking, restores orientation, stops timers and
	 * location updates, detaches this view from its BrameNoAd, destroys the WebViews, and either
	 * closes the hosting activity or dispatches the event directly. The proxy is restored
	 * afterwards when the config asked to bypass it.
	 */
	private void bringDownAdView(final RhythmEvent event, final String params) {
		if (this.rhythmVideoAd != null) {
			this.rhythmVideoAd.removeLayoutObserver();
		}
		
		trackVpaidEvent(event.name(), params);
		
		//Set back the original orientation;
		Util.lockActivityOrientation(context, this.activityOrientationBeforeAdOnscreen);
		// After restoring the saved orientation, the activity is locked again to the orientation
		// it now reports.
		Util.lockActivityOrientation(context, Util.getActivityOrientation((Activity) context));
		
		stopAllTimers();
		
		if (this.rhythmVideoAd != null) {
			this.rhythmVideoAd.stopLocationUpdates();
			BrameNoAd ad = this.rhythmVideoAd;
			HashMap<String, String> eventParams = ClickHandler.getVpaidEventParams(params);
			// Acts only while the owner still points at an internal view, and clears that
			// reference here, so a second teardown skips this block.
			if (ad.rhythmVideoAdInternal != null) {
				// True only for an AdError whose errorCode is NO_AD while another mediation source
				// remains after the current index.
				ad.isNoAd = ad.isNextMediationAvailable(ad.mediationIndex) && event == RhythmEvent.AdError
						&& eventParams.containsKey("errorCode")
						&& eventParams.get("errorCode").equals(NoAdReason.NO_AD.name());
				ad.removeLayoutObserver();
				ad.rhythmEventInfo = eventParams;
				ad.event = event;
				ad.removeAllViews();
				ad.globalLayoutListener = null;
				ad.rhythmVideoAdInternal.destroyWebView();
				ad.rhythmVideoAdInternal = null;
				// With an activity listener, the event and params are left on the ad and the
				// hosting activity is closed; without one, the event is dispatched here.
				if (ad.videoAdActivityListener != null) {
					ad.videoAdActivityListener.closeActivity();
				}
				else {
					ad.dispatchEvent(event, eventParams);
				}
			}
			
			if (Util.parseBooleanValue(ad.getValueFromConfig(RhythmConstants.BYPASS_PROXY))) {
				ProxySettings.restoreProxy(ad.context, ad);
			}
		}		
	}
	
	/**
	 * Returns a response streamed from the mapped URL when the request contains a mapping key, or
	 * null so the WebView loads the request itself. A malformed mapped URL or an IO failure is
	 * reported and also yields null.
	 */
	private WebResourceResponse getWebResourceResponse(String url) {
		WebResourceResponse wResponse = null;
		try {									 
			String mapTo = null;
			// The mapped URL is read under the same lock that sets it, so concurrent requests
			// each keep their own.
			synchronized(urlMapRequestKeys) {
				if (this.shouldInterceptUrl(url)) {
					mapTo = urlMapTo;
				}
			}
			if (mapTo != null) {
				wResponse = new WebResourceResponse("", "", new URL(mapTo).openStream());			
			}					
		} catch (MalformedURLException e) { 
			RLog.d("getWebResourceResponse MalformedURLException: "+e);
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.reportException(e, false, "url:"+url);
			}
		} catch (IOException e) {
			 RLog.d("getWebResourceResponse IOException: "+e);
				if (this.rhythmVideoAd != null) {
					this.rhythmVideoAd.reportException(e, true, "");
				}
		 }
		return wResponse;
	}

	/**
	 * Substring match: a key such as ads.js catches every URL containing it. The first match in
	 * HashMap iteration order wins and is stored in urlMapTo as a side effect.
	 */
	private boolean shouldInterceptUrl(String url) {
		boolean returnValue = false;
		synchronized(urlMapRequestKeys) {
			if (urlMapRequestKeys.size() > 0) {
				for(String key:urlMapRequestKeys.keySet()) {
					if (url.contains(key)) {						
						urlMapTo = urlMapRequestKeys.get(key);						
						returnValue = true;
						break;
					}
				}
			}
		}		
		
		return returnValue;
	}

	/**
	 * Injects the device music volume as a fraction: 7 of 15 steps gives setAdVolume(0.46666667).
	 * Called on load and by the settings observer on each system settings change.
	 */
	void setAdVolume() {
		try {
			//Set current volume to ad activity.
			AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int currentDeviceVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxDeviceVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = currentDeviceVolume/(float) maxDeviceVolume;
			String injectVolume = "net.rnmd.vpaid.setAdVolume("+volume+")";	
			injectJavaScriptWrapper(injectVolume);
		}
		catch (Exception e) {								
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e,true,"");
			}
		}
	}
	
	/**
	 * Posts to the UI thread: sets the volume, notes whether adDuration is a positive number,
	 * clears the load timeout, then posts the remaining-time poll, the heartbeat and the AdLoaded
	 * event as separate UI tasks in that order.
	 */
	void onAdLoaded(final String bridgeParams) {
		Activity activity = (Activity) getContext();		
		activity.runOnUiThread(new Runnable() {				
			@Override
			public final void run() {
				try {
					setAdVolume();
					adHasTimerDuration = false;//check whether adduration has value or not..
					try {
						UrlQuerySanitizer urlSanitizer = new UrlQuerySanitizer(bridgeParams);
						String durationString = urlSanitizer.getValue("adDuration");
						if (durationString != null) {
							int duration = Integer.parseInt(durationString);
							if (duration>0) {
								adHasTimerDuration = true;
							}
						}
					}
					catch (Exception e){
						if (null != rhythmVideoAd) {
							rhythmVideoAd.reportException(e,true,"");
						}
					}						
					
					// Clearing first cancels the load timeout that onPageFinished started; setting
					// timeOut true again arms the start timeout that startAd schedules later.
					timeOut = false;
					dismissErrorTimer();
					timeOut = true;			
					((Activity) getContext()).runOnUiThread(new Runnable() {
						public final void run() {
							startAdCountDownTimer();
						}
					});					
					((Activity) getContext()).runOnUiThread(new Runnable() {
						public final void run() {																
							// A first delay of zero sends the first heartbeat at once; later ones
							// follow every heartbeatTimeout.
							startHeartBeatTimer(0);
						}
					});
					//dispatch event to all registered listeners
					((Activity) getContext()).runOnUiThread(new Runnable() {
						public final void run() {																
							dispatchEventToPublisher(RhythmEvent.AdLoaded, bridgeParams);							
						}
					});
				}
				catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e,true,"");
					}
				}
			}
		});
	}
	
	/**
	 * Handles every bridge call from the page: decodes the event type from the bridge URL and
	 * reacts to it, ignoring URLs with no known type. Bridge calls arrive on a WebView background
	 * thread, so most branches post their work to the UI thread.
	 */
	public final void handleClick(final String bridgeParams) {
		try {
			ClickHandler.ClickEventType eventName = ClickHandler.getEventType(bridgeParams);

			if (eventName != null) {				
				//Track for any url has MRAID class name set by the client.
				try {
					// For display ads, a configured tracking entry whose key equals the bridge
					// URL's host fires on mraid or vpaid schemes, every time when always is set
					// and otherwise only the first time.
					if (this.isDisplayAd && Util.isNull(bridgeParams) == false) {
						String scheme = ClickHandler.getUriScheme(bridgeParams);
						String host = ClickHandler.getHost(bridgeParams);
						
						if (this.displayEventTracking.containsKey(host)) {
							DisplayEventTracking event =  this.displayEventTracking.get(host);
							if (scheme.equalsIgnoreCase("mraid") || scheme.equalsIgnoreCase("vpaid")) {
								//Fire the tracking URL and update the flag
								if (event.always || (event.always == false && event.isFired == false)) {
									event.isFired = true;
									this.displayEventTracking.put(host, event);
									executeUrl("AdClickThru", event.urls,null);
								}								
							}
						}
					}
				}
				catch (Exception e1) {
					if (this.rhythmVideoAd != null) {
						this.rhythmVideoAd.reportException(e1, true, "");
					}
				}
				
				switch (eventName) {
					case onAdLoaded:
						// Kept so getDisplayAdData can finish the load later with the same bridge
						// parameters.
						adLoadedUrl = bridgeParams;
						String adType = ClickHandler.getQueryParameters(bridgeParams,AD_TYPE);
						String duration = ClickHandler.getQueryParameters(bridgeParams, RhythmConstants.AD_DURATION);						
						
						if (!Util.isNull(adType) && adType.equalsIgnoreCase(DISPLAY)) {
							this.isDisplayAd = true;
						}
						
						if (!Util.isNull(duration)) {
							//Set the duration got from bridge to adparameter
							rhythmAdParameters.setConfigKeyValuePairs("duration", duration);
						}
						if (this.rhythmVideoAd != null && this.rhythmVideoAd.mIsAdRequestCancelled == false) {
							RLog.d("=================isDisplayAd=="+isDisplayAd);
							// Display ads first fetch their markup; onAdLoaded then runs from
							// getDisplayAdData when the page answers.
							if (isDisplayAd) {
								injectJavaScriptWrapper(GET_DISPLAY_DATA);
							}
							else {
								onAdLoaded(bridgeParams);
							}
						}
						break;
					case onAdStarted:
						onAdStarted(bridgeParams);
						break;
					case onAdImpression:
						((Activity) getContext()).runOnUiThread(new Runnable() {
							public final void run() {
								isAdAckFired = true;
								dispatchEventToPublisher(RhythmEvent.AdImpression, bridgeParams);
								fireEvent("Impression");
								fireEvent("creativeView");								
							}
						});
						break;
					// Progress events keep a paused state paused, clear the timeout and publish;
					// the quartile and complete cases also mark their tracking slot through
					// fireEvent.
					case onAdVideoStart:						
						((Activity) getContext()).runOnUiThread(new Runnable() {
							public final void run() {								
								if (currentState != State.paused) {
									currentState = State.playing;
								}
								timeOut = false;
								dismissErrorTimer();
								dispatchEventToPublisher(RhythmEvent.AdVideoStart, bridgeParams);
								fireEvent("start");								
							}
						});
						break;
					case onAdPlaying:
						// A playing event while paused is handled as a resume; in both cases the
						// heartbeat restarts with its full period as the first delay.
						if (currentState == State.paused) {
							((Activity) getContext()).runOnUiThread(new AdResumedTask(this, bridgeParams));
						}
						else ((Activity) getContext()).runOnUiThread(new Runnable() {
							public final void run() {
								if (currentState != State.paused) {
									currentState = State.playing;
								}								
								timeOut = false;
								dismissErrorTimer();
								dispatchEventToPublisher(RhythmEvent.AdPlaying, bridgeParams);
							}
						});
						startHeartBeatTimer(heartbeatTimeout);
						break;
					case onAdVideoFirstQuartile:
						((Activity) getContext()).runOnUiThread(new Runnable() {
							public final void run() {
								timeOut = false;
								dismissErrorTimer();
								dispatchEventToPublisher(RhythmEvent.AdVideoFirstQuartile, bridgeParams);
								fireEvent("firstQuartile");
								if (currentState != State.paused) {
									currentState = State.playing;
								}								
							}
						});
						break;
					case onAdVideoMidpoint:
						((Activity) getContext()).runOnUiThread(new Runnable() {
							public final void run() {												
								timeOut = false;
								dismissErrorTimer();
								dispatchEventToPublisher(RhythmEvent.AdVideoMidpoint, bridgeParams);
								fireEvent("midpoint");
								if (currentState != State.paused) {
									currentState = State.playing;
								}								
							}
						});
						break;
					case onAdVideoThirdQuartile:
						((Activity) getContext()).runOnUiThread(new Runnable() {
							public final void run() {												
								timeOut = false;
								dismissErrorTimer();
								dispatchEventToPublisher(RhythmEvent.AdVideoThirdQuartile, bridgeParams);
								fireEvent("thirdQuartile");
								if (currentState != State.paused) {
									currentState = State.playing;
								}								
							}
						});
						break;
					case onAdVideoComplete:
						((Activity) getContext()).runOnUiThread(new Runnable() {
							public final void run() {												
								timeOut = false;
								dismissErrorTimer();
								dispatchEventToPublisher(RhythmEvent.AdVideoComplete, bridgeParams);
								fireEvent("complete");
								if (currentState != State.paused) {
									currentState = State.playing;
								}								
							}
						});
						break;
					case onAdError:
						// The state must be error before stopAd runs so it takes the error branch;
						// an empty code falls back to AD_ERROR.
						vpaidErrorUrl = bridgeParams;
						String errorCode = ClickHandler.getQueryParameters(bridgeParams, "errorCode");
						error_code = errorCode;
						this.currentState = State.error;
						errorHashmap = ClickHandler.getVpaidEventParams(bridgeParams);
						if (Util.isNull(error_code)) {
							error_code = NoAdReason.AD_ERROR.toString();
						}
						stopAd("");
						if (this.rhythmVideoAd != null) {
							// Busy state is kept for no-ad, server-error and timeout codes; any
							// other error clears it.
							if (!errorCode.trim().equals(NoAdReason.NO_AD.toString())
									&& !errorCode.trim().equals(NoAdReason.AD_SERVER_ERROR.toString())
									&& !errorCode.trim().equals(NoAdReason.ERROR_TIMEOUT.toString())) {
									RLog.d("-----------Ad error, reset busy state: "+ errorCode + ", "+ bridgeParams);
									this.rhythmVideoAd.clearBusyState();	
								}
						}
						break;
					case onAdStopped:
						stopAd(bridgeParams);
						if (this.rhythmVideoAd != null) {
							this.rhythmVideoAd.clearBusyState();
						}
						break;
					// The heartbeat stops for a click. The landing URL is passed on only when the
					// player handles the click or the ad is a display ad; otherwise the empty URL
					// means only tracking and the pause happen.
					case open://this is after mraid expand from ad
					case onAdClickThru:						
						stopHeartBeatTimer();
						String doNotTrackString = ClickHandler.getQueryParameters(bridgeParams, "doNotTrack");
						boolean doNotTrack = false;
						if (!Util.isNull(doNotTrackString) && doNotTrackString.equalsIgnoreCase("true")) {
							doNotTrack = true;
						}
						dispatchAdClickThru(bridgeParams);
						String playerHandlesString = ClickHandler.getQueryParameters(bridgeParams, "playerHandles");
						boolean playerHandles = false;
						if (!Util.isNull(playerHandlesString)) {
							playerHandles = Boolean.parseBoolean(playerHandlesString);
						}
						String landingURL = "";
						if (playerHandles ||  isDisplayAd) {
							//This is for external handling of the click, do not throw it as event
							landingURL = ClickHandler.getQueryParameters(bridgeParams, "url");
						}
						onAdClickThru(landingURL, doNotTrack);
						break;
					case onAdPaused:
						stopHeartBeatTimer();//stop heart beat
						pause(bridgeParams);//Pause the playing ad.
						break;
					case onAdExtVibrate://not need to expose to Ad, handle it in sdk						
						RLog.d("==================== vibrate duration String "+ClickHandler.getQueryParameters(bridgeParams, "dur"));
						trackExtVpaidEvent(eventName.toString(),bridgeParams);
						// Duration arrives in seconds, so "0.5" becomes 500 ms. Vibration needs
						// both the VIBRATE permission and vibrator hardware; otherwise nothing
						// happens.
						double dur = (Double.parseDouble(ClickHandler.getQueryParameters(bridgeParams, "dur")))*1000;
						long vibrateDuration = (long)dur;
						boolean isVibratePermission = this.context.getPackageManager().checkPermission("android.permission.VIBRATE", this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED;  
						if (isVibratePermission) {
							this.vibrator = ((Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE));
							isVibratePermission = this.vibrator.hasVibrator();
						}
						
						if (isVibratePermission) {
							if (this.vibrator != null) {
								this.vibrator.vibrate(vibrateDuration);
							}
						}
						break;
					case onAdDurationChange:
						final String durationChange = ClickHandler.getQueryParameters(bridgeParams, "duration");						
						((Activity) getContext()).runOnUiThread(new Runnable() {							
							public final void run() {
								dispatchEventToPublisher(RhythmEvent.AdDurationChange, bridgeParams);
								if (rhythmVideoAd != null) { //Widget will change after duration change
									rhythmVideoAd.resizeAdView();
								}
								RLog.d("=========timer onAdDurationChange ");
								resetTimerAndSkipPosition();
								// The new duration resets the countdown widget and may make the
								// timer bar visible.
								if (rhythmTimerView != null && durationChange != null) {
									try {
										rhythmTimerView.durationChanged(Double.parseDouble(durationChange));
										setTimerVisibility();
									}
									catch (Exception e){
										if (rhythmVideoAd != null) {
											rhythmVideoAd.reportException(e, true, "");
										}								
									}
								}
							}
						});					
						break;
					case onAdRemainingTimeChange:					
						dispatchEventToPublisher(RhythmEvent.AdRemainingTimeChange, bridgeParams);
						break;
					case onAdSkippableStateChange:								
						String skippableString = ClickHandler.getQueryParameters(bridgeParams, RhythmConstants.SKIPPABLE_BRIDGE_KEY);
						// The page may change skippability only when the config shows a skip
						// control at all; the bar is recalculated either way only in that case.
						if (isSkipButtonVisible()) {
							this.isSkippable = Util.parseBooleanValue(skippableString);
							showSkip();
						}
						
						dispatchEventToPublisher(RhythmEvent.AdSkippableStateChange, bridgeParams);		
						break;
					case onDeviceBackButtonPressed:
						//Before the Ad is skippable, do not allow pressing back key
						if (skipBar != null && skipBar.getVisibility() == View.VISIBLE  && isSkippable) {								
							// Back closes the ad only while the skip bar is visible, the ad is
							// skippable and back presses are allowed, and it is then handled as a
							// skip.
							if (null != skipBar && skipBar.getVisibility() == View.VISIBLE && isSkippable && allowBackButtonPress == true) {
								dispatchEventToPublisher(RhythmEvent.DeviceBackButtonPressed, ON_DEVICE_BACK_BUTTON_PRESSED);
								skipAd("");
							}								
						}
						break;
					case onAdExtCountDownTimerVisible:
						trackExtVpaidEvent(eventName.toString(),bridgeParams);
						//To set the timer visible status.
						if (Util.parseBooleanValue(uiHashMap.get("countDownTimerVisible"))) {//If the config lets the ad show the timer
							// A missing visibility value parses as false and hides the timer.
							isCountDownTimerSetVisible = Boolean.parseBoolean(ClickHandler.getQueryParameters(bridgeParams,"visibility"));							
							setTimerVisibility();
						}												
						break;
					case onAdSizeChange:
						if (this.rhythmVideoAd != null) {
							this.rhythmVideoAd.resizeAdView();
						}
						break;
					case onAdExtMapURLRequest:
						trackExtVpaidEvent(eventName.toString(),bridgeParams);
						// keys is a comma list such as "a,b"; each name is looked up in the
						// mapUrlRequests config.
						String urlKeysString = ClickHandler.getQueryParameters(bridgeParams, "keys").trim();
						String[] keyArray = urlKeysString.split(",");						
						for (String key:keyArray) {
							this.addMapRequestUrl(key);
							RLog.d("====================MapUrl "+urlMapRequestKeys.toString());
						} 						
						break;
					case onAdExtUnMapURLRequest:
						trackExtVpaidEvent(eventName.toString(),bridgeParams);
						String removeUrlKeysString = ClickHandler.getQueryParameters(bridgeParams, "keys").trim();
						String[] removeKeyArray = removeUrlKeysString.split(",");
						for (String key: removeKeyArray) {
							this.removeMapRequestUrl(key);
							RLog.d("====================UnMapUrl "+urlMapRequestKeys.toString());
						}						
						break;
					case onAdExtTapToSMS:
						setSMSIntent(this.context, bridgeParams);
						trackExtVpaidEvent(eventName.toString(),bridgeParams);
						break;
					case onAdSkipped:
						if (currentState != State.skipped) {
							skipAd(bridgeParams);
						}						
						if (this.rhythmVideoAd != null) {
							this.rhythmVideoAd.clearBusyState();
						}
						break;
					case close://After Mraid collapse from ad
						// An expanded or resized display ad is collapsed first; only a close from
						// the default state ends the ad.
						if (displayState == DisplayState.EXPANDED || displayState == DisplayState.RESIZED) {
							unExpandView(bridgeParams);
						}
						else {
							fireEvent("close");
							dispatchEventToPublisher(RhythmEvent.AdClosed, bridgeParams);
							this.stop();							
						}
						break;
					case onAdUserClose://When Ad is expanded while player is showing skip button , then user click skip, this event will be fired.
						userClose();
						break;
					case onAdExtFireTrackingUrl:
						String url = ClickHandler.getQueryParameters(bridgeParams, "url");
						String trackingKey = ClickHandler.getQueryParameters(bridgeParams, "trackingKey");
						HashMap<String, Headers> trackingHeaders = new HashMap<String, Headers>();
						if (!Util.isNull(url)) {
							//fire the url passed from ad along with track headers
							if (!Util.isNull(trackingKey)) {
								//Prepare the tracking header based on trackingkey sent from ad
								trackingHeaders = getVastTrackingHeaders(trackingKey);
							}
							ArrayList<String> urlsToFire = new ArrayList<String>(); 
							String trimmedUrl = url.trim();
							if (!Util.isNull(trimmedUrl)) {
								urlsToFire.add(trimmedUrl);
								
								executeUrl(trackingKey, urlsToFire, trackingHeaders);
							}
						}
						
						trackExtVpaidEvent(eventName.toString(),bridgeParams);
					    break;
					case useCustomClose:
						if (isSkipButtonVisible() && isFullscreen) {//only when skip button is visible and the ad is fullscreen, the ad may take over the close control
							String queryParam = ClickHandler.getQueryParameters(bridgeParams, CUSTOM_CLOSE_KEY);
							isSkippable = true;							
							if (queryParam.equals("false")) {
								isSkippable = true;
							}
							else {
								isSkippable = false;//close control is handled by the ad.
							}
						}						
						showSkip();//recalculate the skip button visibility
						break;
					case expand:
						// Honoured only from DEFAULT, so repeated expand or resize requests while
						// expanded are ignored.
						if (displayState == DisplayState.DEFAULT) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								public final void run() {
									expandView(bridgeParams);									
								}
							});
							
						}						
						break;
					case resize:
						if (displayState == DisplayState.DEFAULT) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								public final void run() {
									resizeView(bridgeParams);									
								}
							});
							
						}						
						break;
					// Pauses the ad and opens the full bridge URL in the SDK activity, passing
					// this view through the IPC helper key.
					case playVideo:
						pauseAd();//pause the current running ad
						Intent intent = new Intent(this.context, BrameNoAdActivity.class);
						intent.putExtra("url",bridgeParams);
						intent.putExtra("activityType", 3);
						intent.putExtra("ipckey",ActivityIPCHelper.putParams(this));
						getContext().startActivity(intent);							
						break;
					// A missing allowOrientationChange parses as false. forceOrientation records
					// whether the activity can honour the requested orientation before it is
					// applied.
					case setOrientationProperties:								
						allowOrientationChange = Boolean.parseBoolean(ClickHandler.getQueryParameters(bridgeParams, "allowOrientationChange"));
						String orientationString = ClickHandler.getQueryParameters(bridgeParams, "forceOrientation");
						MraidOrientation orientationParams = Util.parseOrientation(orientationString);
						mraidBridgeForceOrientation = orientationParams.mActivityInfoOrientation;
						forceOrientation = getForceOrientationProperty(this.getActivity(), orientationParams);						
						RLog.d("================allowOrientationChange "+allowOrientationChange);
						RLog.d("================forceOrientation "+forceOrientation);
						forceOrientation();						
						break;
					case onAdMediaFile:
						// The media URL is URL-encoded and sent as MediaFile tracking with a query
						// like event=MediaFile&MediaFile=<encoded>; if encoding fails, the raw URL
						// is used.
						String mediaUrl = ClickHandler.getQueryParameters(bridgeParams, "mediaUrl");
						try {
							mediaUrl = URLEncoder.encode(mediaUrl, "UTF-8");
						}
						catch (Exception ee) {
							if (this.rhythmVideoAd != null) {
								this.rhythmVideoAd.reportException(ee, true, "");
							}
						}
						
						String encodedPathQuery = "event=MediaFile&"+"MediaFile"+"="+mediaUrl;	
						
						try {
							HashMap<String, String> params =  new HashMap<String, String>();
							params.put("vpaidEventParameters", encodedPathQuery);
							this.rhythmVideoAd.fireTracking("MediaFile",params);
						}
						catch (Exception e) {
							if (this.rhythmVideoAd != null) {
								this.rhythmVideoAd.reportException(e, true, "");
							}
						}											
						break;
					// Tells the ad's MRAID layer it is ready, with an empty argument list.
					case available:
						((Activity) this.getContext()).runOnUiThread(new Runnable() {
							public void run() {
								JSONArray args = new JSONArray();
								Util.injectClientLevelMraidCallback("ready", args, null, rhythmVpaidAdView);
							}
						});
						break;
					default:
						break;
				}
			}        
		}
		catch (Exception e) {
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.reportException(e, true,"");
			}
		}        
	}
		
	private void dispatchAdClickThru(String params) {
		dispatchEventToPublisher(RhythmEvent.AdClickThru, params);
	}

	/**
	 * Config mapUrlRequests holds JSON like {"name":["match","target"]}: element 0 is the
	 * substring to intercept and element 1 the URL to serve instead. Names missing from the config
	 * are ignored.
	 */
	private void addMapRequestUrl(String key) {
		if (uiHashMap.containsKey("mapUrlRequests")) {
			try {
				String value = uiHashMap.get("mapUrlRequests");
				if (!Util.isNull(value)) {
					JSONObject jsonData = new JSONObject(value);
					if (Util.jsonHasArray(jsonData, key)) {
						JSONArray mapping = jsonData.getJSONArray(key);
						String requestKey = mapping.getString(0).trim();
						String mapTo = mapping.getString(1).trim();
						synchronized (urlMapRequestKeys) {
							urlMapRequestKeys.put(requestKey, mapTo);
						}
					}
				}
			}
			catch (JSONException e) {
				RLog.d("addMapRequestUrl JSONException: "+e);
				if (this.rhythmVideoAd != null) {
					this.rhythmVideoAd.reportException(e, true, "");
				}
			}
		}
	}

	/**
	 * Removes the mapping whose substring is element 0 of the named config entry; names missing
	 * from the config or empty arrays are ignored.
	 */
	private void removeMapRequestUrl(String key) {
		if (uiHashMap.containsKey("mapUrlRequests")) {
			try {
				String value = uiHashMap.get("mapUrlRequests");
				if (!Util.isNull(value)) {
					JSONObject jsonData = new JSONObject(value);
					if (Util.jsonHasArray(jsonData, key)) {
						JSONArray mapping = jsonData.getJSONArray(key);
						if (mapping.length() > 0) {
							String requestKey = mapping.getString(0).trim();
							synchronized (urlMapRequestKeys) {
								urlMapRequestKeys.remove(requestKey);
							}
						}
					}
				}
			}
			catch (JSONException e) {
				RLog.d("removeMapRequestUrl JSONException: "+e);
				if (this.rhythmVideoAd != null) {
					this.rhythmVideoAd.reportException(e, true, "");
				}
			}
		}
	}

	/**
	 * Commas become semicolons, so "a,b" is passed as "a;b"; a missing messaging app is only
	 * logged.
	 */
	private static void setSMSIntent(Context context, String bridgeParams) {
		String recipients = ClickHandler.getQueryParameters(bridgeParams, "to").replace(",", ";");
		String message = ClickHandler.getQueryParameters(bridgeParams, "message");
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		try {
			smsIntent.setData(Uri.parse("smsto:"));
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("address", recipients);
			smsIntent.putExtra("sms_body", message);
			context.startActivity(smsIntent);
		}
		catch (ActivityNotFoundException e) {
			RLog.e("SMS faild, please try again later."+bridgeParams);
		}
	}

	/**
	 * On the UI thread: restores the pre-expand orientation, clears the close-on-expand flag,
	 * moves the ad back to its original parent at its default size and reports the default state
	 * to MRAID. Does nothing when no expansion is active.
	 */
	private void unExpandView(final String params) {				
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public final void run() {
				try {
					if (rhythmExpandView != null && displayState != DisplayState.DEFAULT) {
						RLog.d("================originalActivityOrientation on collapse "+activityOrientation);
						Util.lockActivityOrientation(getActivity(), activityOrientation);//Lock the activity to original orientation
						
						//Before display state being normal, and while the device is responding oncollapse if we have something like force portrait, original was landscape...., remove any orientation forcing.
						int newOrientation = Util.getActivityOrientation(getActivity());
						if (newOrientation != activityOrientation && isOrientationAppliedToFullscreen == false) {
							Util.lockActivityOrientation(getActivity(), newOrientation);
						}										
						
						showCloseOnExpand = false;
						showSkip();				
						displayState = DisplayState.DEFAULT;
						collapseExpandView(Util.convertDpToPixels(defaultWidth, context), Util.convertDpToPixels(defaultHeight, context));
						dispatchEventToPublisher(RhythmEvent.AdUnExpanded, params);
						setDisplayState(getProperties());
						setVideoActivityBackground(Color.BLACK);
					}
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true,"");
					}
				}
			}
		});
		
	}

	//Moves the ad back from the expanded container into its original parent with the given size.
	private void collapseExpandView(int width, int height) {
		RhythmExpandView view = rhythmExpandView;
		if (view.rhythmVideoAdInternal != null) {
			try {
				ViewGroup rootView = view.getRootView();
				// A two-part expansion swapped in a second WebView; it is removed and the original
				// ad layout is put back.
				if (view.isTwoPart && view.twoPartWebView != null && view.rhythmVideoAdInternal != null) {
					RhythmVideoAdInternal adInternal = view.rhythmVideoAdInternal;
					adInternal.webViewLayout.removeView(view.twoPartWebView.layout);
					RelativeLayout adLayout;
					if (adInternal.rhythmVpaidAdView != null && (adLayout = adInternal.rhythmVpaidAdView.layout) != null) {
						adInternal.webViewLayout.addView(adLayout);
					}
				}
				FrameLayout placeholderLayout = null;
				FrameLayout expandedLayout = null;
				View adRootView = view.rhythmVideoAdInternal.getRootView();
				if (adRootView != null) {
					placeholderLayout = (FrameLayout) adRootView.findViewById(RhythmExpandView.ID_EXPAND_PLACEHOLDER);
					expandedLayout = (FrameLayout) adRootView.findViewById(RhythmExpandView.ID_EXPAND_BACKGROUND);
				}
				if (expandedLayout != null) {
					expandedLayout.removeView(view.rhythmVideoAdInternal);
				}
				if (rootView != null && expandedLayout != null) {
					rootView.removeView(expandedLayout);
				}
				view.rhythmVideoAdInternal.setLayoutParams(new ViewGroup.LayoutParams(width, height));
				view.rhythmVideoAdInternal.mainWebviewLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				view.rhythmVideoAdInternal.requestLayout();
				ViewGroup parent = null;
				if (placeholderLayout != null) {
					parent = (ViewGroup) placeholderLayout.getParent();
				}
				if (parent != null && placeholderLayout != null) {
					//The placeholder tag holds the original child index and margins
					int[] tag = (int[]) placeholderLayout.getTag();
					if (tag != null) {
						parent.addView(view.rhythmVideoAdInternal, tag[0]);
						// Margins are restored only when the tag holds all five values, the index
						// plus four margins, and the layout params support margins.
						if (tag.length > 4 && view.rhythmVideoAdInternal.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
							ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.rhythmVideoAdInternal.getLayoutParams();
							marginParams.leftMargin = tag[1];
							marginParams.topMargin = tag[2];
							marginParams.rightMargin = tag[3];
							marginParams.bottomMargin = tag[4];
						}
					}
					parent.removeView(placeholderLayout);
					parent.invalidate();
				}
			}
			catch (Exception e) {
				if (null != view.rhythmVideoAdInternal.rhythmVideoAd) {
					view.rhythmVideoAdInternal.rhythmVideoAd.reportException(e, true, "");
				}
			}
		}
	}

	/**
	 * Unlike expandView, resize always shows the close control and neither saves nor forces
	 * orientation. Any earlier expansion container is cleaned up first.
	 */
	void resizeView(String params) {
		showCloseOnExpand = true;
		showSkip();
		setWebViewDefaults();
		if (rhythmExpandView != null) {
			rhythmExpandView.cleanUp();
			rhythmExpandView = null;
		}
		rhythmExpandView = new RhythmExpandView(params, this);
		displayState = DisplayState.RESIZED;
		rhythmExpandView.resize(context, params);
		dispatchEventToPublisher(RhythmEvent.AdExpanded, params);
		setVideoActivityBackground(0);
	}

	/**
	 * useCustomClose "false" shows the SDK close control, any other value hides it, and an absent
	 * value shows it. Orientation is saved before the state becomes EXPANDED, since
	 * setOriginalActivityOrientation does nothing once expanded.
	 */
	void expandView(String params) {
		String useCustomClose = ClickHandler.getQueryParameters(params, "useCustomClose");
		showCloseOnExpand = true;
		if (!Util.isNull(useCustomClose)) {
			showCloseOnExpand = useCustomClose.equals("false");
		}
		RLog.d("================showCloseOnExpand "+showCloseOnExpand);
		showSkip();
		setWebViewDefaults();
		setOriginalActivityOrientation();
		displayState = DisplayState.EXPANDED;
		forceOrientation();
		if (rhythmExpandView != null) {
			rhythmExpandView.cleanUp();
			rhythmExpandView = null;
		}
		rhythmExpandView = new RhythmExpandView(params, this);
		rhythmExpandView.expand();
		dispatchEventToPublisher(RhythmEvent.AdExpanded, params);
		setVideoActivityBackground(0);
	}
	
	/**
	 * DEFAULT with {0, 50, 320, 50} injects mraid.internal.setProperties({state:
	 * 'default',defaultX: 0,defaultY:50,defaultWidth:320,defaultHeight:50});
	 */
	private void setDisplayState(int[] properties) {
		String js = String.format(MRAID_STATE, displayState.name().toLowerCase(), getWebviewScreenSettings(properties));
		injectJavaScriptWrapper(js);
	}

	/**
	 * Reads the config switch for the SDK close or skip control: display ads use
	 * closeDisplayButtonVisible, video ads skipButtonVisible.
	 */
	final boolean isSkipButtonVisible() {
		String visible = "skipButtonVisible";
		if (isDisplayAd) {
			visible = "closeDisplayButtonVisible";
		}
		return Util.parseBooleanValue(uiHashMap.get(visible));
	}
		
	/**
	 * Display ads collapse and close through userClose. Video ads are told to skip first, the
	 * publisher is informed, and teardown follows after STOP_AD_INTERVAL.
	 */
	public final void skipAd(final String bridgeParams) {
		currentState = State.skipped;
		if (isDisplayAd) {
			removeExpandedViewBeforeAdClose();
			userClose();
		} else {
			fireEvent("skip");
			injectJavaScriptWrapper(SKIP_AD); //Injected first skip and then that to publisher
			dispatchEventToPublisher(RhythmEvent.AdSkipped, bridgeParams);			
			stopAdAfterInterval();	
		}
	}
		
	/**
	 * Does nothing once stopped. In error state no script is sent; otherwise the stop script goes
	 * out once. Teardown then follows after STOP_AD_INTERVAL through stopAd.
	 */
	public final void stop() {
		if (currentState != State.stopped) {
			if (this.vibrator != null) { //In case vibrator is on, stop it.
				this.vibrator.cancel();
			}
			if (currentState != State.error && stopInjected == false) {
				stopInjected = true;
				String stopJS = STOP_AD;
				if (isDisplayAd) {
					removeExpandedViewBeforeAdClose();
					stopJS = String.format(MRAID_VIEWABLE, false);
				}
				injectJavaScriptWrapper(stopJS);	
			}
			stopAdAfterInterval();
			
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.clearBusyState();
			}
		}
	}
	
	final void removeExpandedViewBeforeAdClose() {
		if (displayState != DisplayState.DEFAULT) {
			unExpandView("");
		}
	}

	/**
	 * Delays teardown by STOP_AD_INTERVAL, 500 ms, on a new thread after the stop or skip script
	 * has been queued; stopAd then posts the teardown to the UI thread. An interruption only
	 * shortens the wait.
	 */
	private void stopAdAfterInterval() {
		Thread stopAdThread = new Thread(new Runnable() {								
			@Override
			public void run() {
				try {
					Thread.sleep(STOP_AD_INTERVAL);	
				} catch (InterruptedException e) {
					RLog.e("Did not sleep well!!!!");
				}
				stopAd("");
			}
		});
		stopAdThread.start();
	}
	
	/**
	 * Replaces any pending error timer, then sets the code the timeout will report; this order
	 * matters because dismissErrorTimer clears error_code. startTime goes to Timer as
	 * milliseconds, truncated to int.
	 */
	public final void startErrorTimer(double startTime, String error) {
		dismissErrorTimer();
		this.error_code = error;
		synchronized (this.errorTimerSynchronizeObject) {
			if(this.errorTimer==null){
				this.errorTimer = new Timer();
			}
			if (checkErrorTask == null) {
				checkErrorTask = new CheckErrorTask();
			}
			this.errorTimer.schedule(checkErrorTask, (int)startTime);
		}
	}
	
	/**
	 * Marks the ad as failed and stops it; stop() sends no script in error state, and stopAd then
	 * reports AdError with error_code. Nothing happens if timeOut was cleared in the meantime.
	 */
	private final class CheckErrorTask extends TimerTask {
		@Override
		public final void run() {
			if (timeOut) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					public final void run() {
						try {								
							RLog.d("timeout: "+error_code);						
							currentState = State.error;
							stop();
						}
						catch (Exception e) {
							if (null != rhythmVideoAd) {
								rhythmVideoAd.reportException(e, true, "");
							}
						}
					}
				});				
			}
		}
	}

	/**
	 * Keeps the WebView on the player template: any other navigation becomes a click-through, the
	 * template's first load injects the creative, a finished display-data load sets up MRAID, and
	 * matching requests can be served from mapped URLs.
	 */
	final class AppWebViewClient extends WebViewClient {
		AppWebViewClient() {
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// While display markup is loading or a landing page is open, navigations are left
			// alone.
			if (!url.equals(vpaidTemplate) && !isDisplayAdDataLoading && !isLandingPageOpen) {
				view.stopLoading();
				handleWebViewClick(url);
			}
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!Util.isNull(url) && !url.equals(vpaidTemplate)) {
				if (!isDisplayAdDataLoading && !isLandingPageOpen) {
					handleWebViewClick(url);
				}
				// Returning true for a URL other than the template keeps the WebView on the
				// template even when the click is ignored.
				return true;
			}
			return false;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// Only the first template load injects the creative, because loadingFirstTime is
				// cleared here.
				if (!Util.isNull(url) && url.equals(vpaidTemplate) && loadingFirstTime && rhythmVpaidAdView != null) {
					timeOut = false;
					dismissErrorTimer();
					loadingFirstTime = false;
					JSONObject config = new JSONObject(rhythmAdParameters.configKeyValuePairs);
					// The call passes the media-file JSON, the vastVpaidJs value in single quotes,
					// the loader, true, and the config map as a JSON object.
					String vastMediaFileJsonString = videoSession.vastMediaFileJsonString;
					String loadCreative = "net.rnmd.loadCreative(" + vastMediaFileJsonString + ", '"
							+ RhythmAdParameters.getValidString(rhythmAdParameters.vastVpaidJs)
							+ "', net.rnmd.VPAIDLoader, true, " + config + ");";
					injectJavaScriptWrapper(loadCreative);
					timeOut = true;
					// Arms the load timeout: if onAdLoaded does not clear it first, CheckErrorTask
					// ends the ad with AD_LOADED_TIMEOUT_ERROR.
					startErrorTimer(Double.parseDouble(uiHashMap.get("adLoadedTimeoutSeconds")), NoAdReason.AD_LOADED_TIMEOUT_ERROR.toString());
				}
				RLog.d("=================mraid isDisplayAdDataLoading =="+isDisplayAdDataLoading);
				// Display markup finished loading: set DEFAULT state, define the namespace and
				// version, capture default geometry, run the configured scripts, then post the
				// property setup and the display start task in that order.
				if (isDisplayAdDataLoading) {
					isDisplayAdDataLoading = false;
					displayState = DisplayState.DEFAULT;
					injectJavaScriptWrapper(MRAID_INIT_VAR);
					String versionJs = String.format("brameno.sdk.version = '%s'", BrameNoAd.getSDKVersion());
					injectJavaScriptWrapper(versionJs);
					setWebViewDefaults();
					RLog.d("=================mraid javascriptOnLoad =="+javascriptOnLoad);
					injectJavaScriptWrapper(javascriptOnLoad);
					RLog.d("=================mraid javascriptOnDisplay =="+javascriptOnDisplay);
					injectJavaScriptWrapper(javascriptOnDisplay);
					((Activity) getContext()).runOnUiThread(new MraidPropertiesTask(RhythmVideoAdInternal.this));
					((Activity) getContext()).runOnUiThread(new DisplayAdStartedTask(RhythmVideoAdInternal.this, "sdk://customEvent"));
				}
			}
			catch (Exception e) {
				if (null != rhythmVideoAd) {
					rhythmVideoAd.reportException(e, true, "");
				}
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			handleWebViewError(failingUrl);
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = null;
			// Each overload acts only on its own API range, so a request is mapped once: the
			// string form up to KitKat, the request form after it.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				try {
					response = getWebResourceResponse(url);
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true, "");
					}
				}
			}
			return response;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			WebResourceResponse response = null;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				try {
					String url = request.getUrl().toString();
					response = getWebResourceResponse(url);
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true, "");
					}
				}
			}
			return response;
		}
	}

	/**
	 * Publishes a click with the URL-encoded target, then handles it like a bridge click-through
	 * with tracking enabled.
	 */
	private void handleWebViewClick(String url) {
		dispatchAdClickThru("sdk://customEvent?url=" + Util.urlEncode(url));
		onAdClickThru(url, false);
	}

	/**
	 * The code tells a template failure from a failure of any other resource; only the first
	 * failure stops the ad.
	 */
	private void handleWebViewError(String failingUrl) {
		if (failingUrl.equals(vpaidTemplate)) {
			error_code = NoAdReason.VPAID_TEMPLATE_LOAD_ERROR.toString();
		}
		else {
			error_code = NoAdReason.AD_ERROR.toString();
		}
		if (currentState != State.error) {
			currentState = State.error;
			stopAd("");
		}
	}
		
	/**
	 * Also clears error_code, so any code set before this call is lost.
	 */
	final void dismissErrorTimer() {
		error_code="";
		synchronized (this.errorTimerSynchronizeObject) {
			if (errorTimer!=null){
				errorTimer.cancel();
				errorTimer=null;	
			}
			if (checkErrorTask != null) {
				checkErrorTask.cancel();
				checkErrorTask = null;
			}
		}
	}

	/**
	 * Re-registers a settings observer so each system settings change pushes the current volume to
	 * the page, then replaces all children with a new hidden black WebView wrapped by
	 * addWebViewLayout and exposes WebAppInterface to the page. Must run before any script
	 * injection, since injection skips a null WebView.
	 */
	void createWebView() {
		try {
			try {
				if (mSettingsContentObserver != null) {
					context.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
					mSettingsContentObserver = null;
				}
				//Keep the ad volume in sync with the device volume
				mSettingsContentObserver = new SettingsContentObserver(context, getHandler()) {
					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						setAdVolume();
					}
				};
				context.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
			}
			catch (Exception e) {
				if (this.rhythmVideoAd != null) {
					this.rhythmVideoAd.reportException(e, true, "");
				}
			}
			removeAllViews();
			rhythmVpaidAdView = new RhythmWebView(context);
			rhythmVpaidAdView.setOnTouchListener(this);
			rhythmVpaidAdView.setTag(RhythmConstants.UI_TAG_AD_WEBVIEW);
			userAgent = rhythmVpaidAdView.getSettings().getUserAgentString();
			vpaidTemplate = RhythmAdParameters.getValidString(rhythmAdParameters.vpaidTemplateUrl);
			RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			rhythmVpaidAdView.setLayoutParams(webViewParams);
			RelativeLayout layout = rhythmVpaidAdView.layout;
			if (layout != null) {
				layout.setLayoutParams(webViewParams);
				layout.setBackgroundColor(Color.BLACK);
			}
			rhythmVpaidAdView.setBackgroundColor(Color.BLACK);
			addView(addWebViewLayout());
			rhythmVpaidAdView.setBackgroundColor(Color.BLACK);
			rhythmVpaidAdView.setVisibility(View.GONE);
			rhythmVpaidAdView.addJavascriptInterface(new WebAppInterface(context), VPAID_BRIDGE_NAME);
		}
		catch (Exception e) {
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.reportException(e, true, "");
			}
		}
	}

	/**
	 * Both values are read from the config as given and later used by Timer as milliseconds; this
	 * must run before heartbeats or pauses, and a missing key throws.
	 */
	void setTimeoutValues() {
		heartbeatTimeout = (int) Double.parseDouble(uiHashMap.get("heartbeatTimeoutSeconds"));
		adResumeTimeoutMillis = Double.parseDouble(uiHashMap.get("adResumeTimeoutSeconds"));
	}

	void saveActivityOrientationBeforeAdOnscreen() {
		activityOrientationBeforeAdOnscreen = getActivityOrientation((Activity) context);
	}

	/**
	 * Reported to MRAID as the placement type: fullscreen ads are interstitial, all others inline.
	 */
	String getPlacementType() {
		if (rhythmAdParameters.isFullscreen()) {
			return "interstitial";
		}
		return "inline";
	}
	
	/**
	 * Unregisters the observer, stops timers, cleans up every WebView and the expansion container,
	 * then drops the references, after which script injection does nothing.
	 */
	public final void destroyWebView() {
		try {
			try {
				if (mSettingsContentObserver != null) {
					context.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
					mSettingsContentObserver = null;
				}
			}
			catch (Exception e) {
				if (this.rhythmVideoAd != null) {
					this.rhythmVideoAd.reportException(e, true, "");
				}
			}			
		}
		catch (Exception e) {
			if (this.rhythmVideoAd != null) {
				this.rhythmVideoAd.reportException(e, true, "");
			}
		}
		
		stopAllTimers();					
		
		
		//Release and set all the webviews to null to make the memory available to GC
		Util.cleanWebView(this.rhythmVpaidAdView);
		this.rhythmVpaidAdView = null;
		
		if (this.rhythmSkipView != null) {
			Util.cleanWebView(this.rhythmSkipView.webview);
			this.rhythmSkipView.webview = null;
			this.rhythmSkipView = null;
		}
		
		if (this.rhythmTimerView != null) {
			Util.cleanWebView(this.rhythmTimerView.webView);
			this.rhythmTimerView.webView = null;
			this.rhythmTimerView = null;
		}
		
		if (this.rhythmExpandView != null) {			
			this.rhythmExpandView.cleanUp();
			this.rhythmExpandView = null;
		}
		
		this.skipBar = null;
		this.timerBar = null;		
	}
	
	/*
	 * Sets up the skip button and countdown, then starts the video or loads the display ad.
	 */
	public final void startAd() {
		// UI tasks run in posting order, so the skip and countdown setup tasks run before the
		// display loader or the start script. isDisplayAd must already be set by the onAdLoaded
		// bridge event.
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new SkipButtonSetupTask(this));
		activity.runOnUiThread(new CountDownTimerSetupTask(this));
		if (isDisplayAd) {
			activity.runOnUiThread(new DisplayAdDataLoader(this));
		}
		else {
			injectJavaScriptWrapper(START_AD);
		}
		startAdInjected = true;
		// Arms the start timeout, cleared by onAdStarted or any progress event; the value goes to
		// Timer as milliseconds.
		startErrorTimer(Double.parseDouble(uiHashMap.get("startAdTimeoutSeconds")), NoAdReason.START_AD_TIMEOUT_ERROR.toString());
	}

	/**
	 * Posts CloseDisplayButtonTask to the main thread after the configured delay, parsed as a
	 * double and truncated to milliseconds.
	 */
	final void showCloseDisplayButtonAfterDelay() {
		new Handler(Looper.getMainLooper()).postDelayed(new CloseDisplayButtonTask(this), (long) Double.parseDouble(uiHashMap.get("closeDisplayButtonDelaySeconds")));
	}

	/**
	 * Public pause that acts only while playing and passes null params.
	 */
	public final void pauseAd() {
		if (currentState != State.paused && currentState != State.stopped && currentState == State.playing) {
			pause(null);
		}		
	}
	
	void setViewableProperty(boolean isViewable) {
		String js = String.format(MRAID_VIEWABLE, isViewable);
		injectJavaScriptWrapper(js);
	}
	
	/**
	 * Acts only while playing. Sets the resume deadline: paused at 100000 with a 30000 timeout, a
	 * resume at or after 130000 stops the ad. Video ads also stop the stall check and post
	 * AdPausedTask; display ads report not viewable instead.
	 */
	private void pause(final String bridgeParams) {
		if (currentState != State.paused && currentState != State.stopped && currentState == State.playing) {
			this.adResumeTimeOut = Calendar.getInstance().getTimeInMillis() + (long)this.adResumeTimeoutMillis; //Put the time out interval
			RLog.d("================setAdResumeTimeOut on pause "+this.adResumeTimeOut);
			if (isDisplayAd) {
				currentState = State.paused;
				setViewableProperty(false);
				injectJavaScriptWrapper(PAUSE_AD);
				if (rhythmTimerView != null) {
					rhythmTimerView.pauseTimer();
				}
			}
			else {
				stopAdRemainingCheckTimer();//Stop the adplaying timer
				currentState = State.paused;
				injectJavaScriptWrapper(PAUSE_AD);
				if (rhythmTimerView != null) {
					rhythmTimerView.pauseTimer();
				}				
				((Activity) getContext()).runOnUiThread(new AdPausedTask(this, bridgeParams));
			}
		}
	}
	
	/*
	 * Restart Ad timer and start video
	 */
	public final void resume() {
		RLog.d("====================Resume play "+resumeAd);
		// The landing page is reported closed if one was open, even when the ad then stays paused
		// or stops.
		if (isLandingPageOpen) {
			dispatchEventToPublisher(RhythmEvent.AdClosedLandingPage, "sdk://customEvent");
		}
		isLandingPageOpen = false;//Landing page closed.
		if (currentState == State.paused && resumeAd == true) {
			//The ad will be stopped after certain period of ad
			boolean isAdTimedOut = false;
			// Past the deadline set by pause, the ad is stopped instead of resumed.
			if (Calendar.getInstance().getTimeInMillis() >= this.adResumeTimeOut) {
				isAdTimedOut = true;
			}			
				
			if (isAdTimedOut) {
				stop();//Stop if ad timed out
			} else {
				if (isDisplayAd) {
					if (rhythmTimerView != null) {
						rhythmTimerView.resumeTimer();
					}
					currentState = State.playing;
					setViewableProperty(true);
					injectJavaScriptWrapper(RESUME_AD);
				}
				else {
					injectJavaScriptWrapper(RESUME_AD);//Inject resume when app is resumed.
					// Video ads restart the stall check; adPlayingTimeoutSeconds is used as both
					// first delay and period, read as milliseconds.
					int adremainingCheck = (int) Double.parseDouble(uiHashMap.get("adPlayingTimeoutSeconds"));
					if (isDisplayAd == false) {
						stopAdRemainingCheckTimer();	
						
						synchronized (adPlayingTimerSynchronizeObject) {
							if (adPlayingTimer == null) {
								adPlayingTimer = new Timer();
							}
							if (adPlayingCheck == null) {
								adPlayingCheck = new AdPlayingCheck();
							}
							RLog.d("=================adremainingCheck=="+heartbeatTimeout);
							adPlayingTimer.schedule(adPlayingCheck, adremainingCheck, adremainingCheck);
						}
					}					
				}
			}
		}
		// A false value from didDismissLandingPageView applies to this call only.
		resumeAd = true;//Reset													
	}
	
	/*
	 * private class for checking ad heart beat
	 */
	private final class HeartBeatCheck extends TimerTask {
		@SuppressWarnings("synthetic-access")
		@Override
		public  final void run() {
			// Each tick first checks the previous round: if the page never answered with true, a
			// heartbeat failure is injected and the close bar shown. Then, while heartbeats are
			// wanted, the flag is cleared and a new heartbeat sent, giving the page one period to
			// answer.
			if (isBridgeAlive == false) {				
				Runnable runnable = new Runnable() {
					public final void run() {
						if (rhythmVpaidAdView != null) {
							rhythmVpaidAdView.loadUrl("javascript:" + "window.onBridgeCalls(\"player:heartbeatFail?errorCode=Heartbeat_Failed&errorMessage=Heart beat failed\")");
						}
					}
				};
				Context currentContext = getContext();
				if (currentContext instanceof Activity) {
					((Activity) currentContext).runOnUiThread(runnable);
					((Activity) currentContext).runOnUiThread(new ShowCloseBarTask(RhythmVideoAdInternal.this));
				}				
			}
			isBridgeAlive = true;
			if (showCloseBar) {
				isBridgeAlive = false;
				injectJavaScriptWrapper(HEART_BEAT);
			}		
		}		
	}
	
	/*
	 * Private class for checking ad playing
	 */
	private final class AdPlayingCheck extends TimerTask {		
		@Override
		public final void run() {
			// Each tick asks for the remaining time if the ad is still paused, and posts
			// NotPlayingToolbarTask.
			Activity activity = (Activity) getContext();		
			activity.runOnUiThread(new Runnable() {				
				@Override
				public final void run() {
					if (currentState == State.paused) {
						injectJavaScriptWrapper(AD_REMAINING_TIME);
					}
				}
			});
			activity.runOnUiThread(new NotPlayingToolbarTask(RhythmVideoAdInternal.this));
		}		
	}
	
	/**
	 * Callable from any thread because the work is posted to the UI thread. From KitKat on it uses
	 * evaluateJavascript and logs the result; if that method is missing from the WebView it falls
	 * back to loadUrl. A null WebView drops the script.
	 */
	public final void injectJavaScriptWrapper(final String javaScript) {	
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {				
			@Override
			public final void run() {
				try {
					if (rhythmVpaidAdView != null) {
						try {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
								try {
									if (rhythmVpaidAdView != null) {
										rhythmVpaidAdView.evaluateJavascript("javascript:"+javaScript, new ValueCallback<String>(){
											@Override
											public final void onReceiveValue(String value) {
												RLog.d("=======value for javascript "+value); 											
											}									
										});
									}
								}
								catch (NoSuchMethodError ae) {//For chrome version < 33, the loadjavascript will execute even if your device is 19 and above
									RLog.d("loadJavaScript NoSuchMethodError: "+ae);
									if (rhythmVpaidAdView != null) {
										rhythmVpaidAdView.loadUrl(String.format("javascript:%s", javaScript));
									}
								}								
							}
							else {
								if (rhythmVpaidAdView != null) {	
									rhythmVpaidAdView.loadUrl(String.format("javascript:%s", javaScript));
								}
							}
						}
						catch (Exception e) {
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e,true,"");
							}
						}											
					}					
						
				}
				catch (Exception e) {
					if (null != rhythmVideoAd) {
						rhythmVideoAd.reportException(e, true, "");
					}
				}
			}
		});
	}
	
	private final class VpaidStatusTask extends TimerTask{

		@Override
		public void run() {
			// Scheduled every CHECK_INTERVAL, 1000 ms, by startAdCountDownTimer; polls the
			// remaining time except while paused, and the page answers through getAdRemainingTime.
			if (currentState != State.paused) {
				injectJavaScriptWrapper(AD_REMAINING_TIME);
			}
		}
	}

	/**
	 * The page calls these methods through the bridge name on a WebView background thread, so UI
	 * work is posted directly or through methods that post it.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context context) {
			mContext = context;			
		}

		/** Call this to get ad skippable state
		 * */
		@JavascriptInterface
		public void getAdSkippableState(final String bridgeParams) {
					// Publishes the page's answer, then applies it only when the config shows a
					// skip control; anything other than true parses as false.
					boolean returnValue = Boolean.parseBoolean(bridgeParams);
					//Dispatch the event with the update about skip ad availability to public.
					HashMap<String, String> params =  new HashMap<String, String>();
					//Send the skip state as part of the event.
					params.put(RhythmConstants.SKIPPABLE_BRIDGE_KEY, bridgeParams);
					dispatchEventToPublisher(RhythmEvent.AdSkippableStateReturn, "sdk://customEvent"+ClickHandler.getConvertedVpaidEventQueryString(params));
					//Process the skip status and show hide skip buttons
					if (isSkipButtonVisible()) {
							isSkippable = returnValue;	
					}					
					showSkip();
		}

		/** Call this to get ad remaining time
		 * */
		@JavascriptInterface
		public void getAdRemainingTime(final String bridgeParams) {
			Activity activity = (Activity) getContext();
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					try {
						// Timer updates are skipped for empty, nan, inf and undefined answers.
						if (bridgeParams != null && !bridgeParams.trim().equals("") && bridgeParams.equalsIgnoreCase("nan") == false && bridgeParams.equalsIgnoreCase("inf") == false 
								&& !bridgeParams.equalsIgnoreCase("undefined")) {
							
							if(rhythmTimerView != null) {
								if (isFirstTimeToGetTotalDuration == true) {
									rhythmTimerView.injectRemainingTime(bridgeParams);
									rhythmTimerView.pauseTimer();//pause remaining timer initially.
									isFirstTimeToGetTotalDuration =  false;
								}
								// An unchanged remaining time since the last poll means playback
								// is stalled, so the countdown stays paused until the value moves
								// again.
								if (!bridgeParams.trim().equals(previousTime)) {
									rhythmTimerView.resumeTimer();
									rhythmTimerView.injectRemainingTime(bridgeParams);									
								}
								else {
									rhythmTimerView.pauseTimer();//pause the running timer, now rebuffering is happening....									
								}
								setTimerVisibility();
							}
							previousTime = bridgeParams;						
						}
						
						//Calculate for skip ,this is needed when ad has no duration.
						try {
							// Decides when skip is allowed from the remaining time: duration 30000
							// gives 30, a delay of 5000 gives 5, so maxShowTime is 25 and a
							// remaining "24.6" rounds to 25 and shows the skip button.
							float remainingTime = 0;
							Integer totalTimeValue = 	(int) Math.round(videoSession.duration/1000);
							Integer skipButtonDelay = 	(int) Math.round(Double.valueOf(uiHashMap.get(isDisplayAd? "closeDisplayButtonDelaySeconds" : "skipButtonDelaySeconds"))/1000);							
							
							remainingTime = Float.parseFloat(bridgeParams);
							Integer intRemainingTime = Math.round(remainingTime);
							Integer maxShowTime = totalTimeValue - skipButtonDelay;
							if (intRemainingTime.intValue() <= maxShowTime) {
								isTimeToShowSkipButton = true;
								showSkip();
							}
						}
						catch (Exception e) {							
							// If any value fails to parse, the skip time counts as reached and the
							// button is shown.
							isTimeToShowSkipButton = true;
							showSkip();
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e, true, "");
							}
						}
					}
					catch (Exception e) {						
						if (null != rhythmVideoAd) {
							rhythmVideoAd.reportException(e, true, "");
						}
					}										
				}
			});
		}

		@JavascriptInterface
		public void heartbeat(String value) {
			// Any value other than true, ignoring surrounding spaces, leaves the bridge marked
			// dead until the next tick.
			isBridgeAlive = Boolean.parseBoolean(value.trim());
			RLog.d(" =========== heart beat bridge call======= "+isBridgeAlive);						
		}
		
		/** Call this whenever bridge calls fired
		 * */
		@JavascriptInterface
		public void onBridgeCalls(String bridgeParams) { 			
			// Bridge calls are dropped once the ad is in error state.
			if (currentState != State.error) {
				handleClick(bridgeParams);
			}
		}
		
		/** Call this to get display ad data
		 * */
		@JavascriptInterface
		public void getDisplayAdData(String innerHTML) {
			// Finishes the deferred display-ad load with the bridge URL saved when onAdLoaded
			// arrived.
			displayAdDataString = innerHTML;
			onAdLoaded(adLoadedUrl);
		}
	}
	
	@Override
	public final void didDismissLandingPageView(boolean enableResume) {
		resumeAd = enableResume;
	    resume();
	}
	
	private void trackVpaidEvent(final String event, final String bridgeParams) {
		if ( rhythmVideoAd != null ) {
			rhythmVideoAd.trackVpaidEvent(event, bridgeParams);
		}
	}
	
	/**
	 * Drops the first two characters, so a name onAdExtVibrate becomes AdExtVibrate.
	 */
	private void trackExtVpaidEvent(final String event, final String bridgeParams) {
		//Track the event name without its leading "on"
		trackVpaidEvent(event.substring(2), bridgeParams);
	}
	
	/**
	 * Every publisher event is first tracked with its raw params, then dispatched with those
	 * params parsed into a map.
	 */
	final void dispatchEventToPublisher(final RhythmEvent event, final String params) {
		//Fire and forget event tracking
		trackVpaidEvent(event.toString(), params);
		
		//Dispatch event to subscribed listeners
		if (rhythmVideoAd != null) {
			rhythmVideoAd.dispatchRhythmEvent(event, ClickHandler.getVpaidEventParams(params));
		}
	}
	
	/**
	 * A first delay of zero makes the first remaining-time poll immediate.
	 */
	private void startAdCountDownTimer() {
        stopAdCountDownTimer();
        synchronized(vpaidTimerSynchronizeObject) {  
            if (vpaidTimer==null){
              //Start countdown timer here 
	            vpaidTimer = new Timer();
	        }
	        if (vpaidStatusTask == null) {
	            vpaidStatusTask = new VpaidStatusTask();                        
	        }
	        vpaidTimer.schedule(vpaidStatusTask, 0, CHECK_INTERVAL);
        }        
     }
	
	/**
	 * Only fullscreen ads change the activity background: expand and resize pass 0, collapse
	 * restores black.
	 */
	final void setVideoActivityBackground(int color) {
		if (this.isFullscreen) {
			if (rhythmVideoAd!=null) {
				rhythmVideoAd.setVideoActivityBackground(color);
			}
		}
	}

	/**
	 * Converts pixel margins and size to dip, stores them as x, y, width and height, and reports
	 * them as current MRAID properties.
	 */
	protected final void setDisplayStateProperties(FrameLayout.LayoutParams layoutParams) {
		resizedProperties[0] = getSizeInDip(layoutParams.leftMargin);
		resizedProperties[1] = getSizeInDip(layoutParams.topMargin);
		resizedProperties[2] = getSizeInDip(layoutParams.width);
		resizedProperties[3] = getSizeInDip(layoutParams.height);		
		setDisplayState(resizedProperties);//Update state as expanded.		
	}

	protected final void setExpandLayoutParams(FrameLayout.LayoutParams layoutParams) {
		mainWebviewLayout.setLayoutParams(layoutParams);
		this.requestLayout();		
		setDisplayStateProperties(layoutParams);
	}
	
	//Returns the fullscreen ad activity for fullscreen ads, otherwise the hosting activity.
	private  Activity getActivity() {
		Activity context = (Activity) this.context;
		if (this.isFullscreen) {
			if (this.rhythmVideoAd != null) {
				if (this.rhythmVideoAd.fullscreenActivity != null) {
					context =  this.rhythmVideoAd.fullscreenActivity;
				}
			}
		}
		return context;
	}

	//Orientation can be forced only if it agrees with a locked activity orientation and the activity handles orientation and screen size changes itself.
	private static boolean getForceOrientationProperty(Activity activity, MraidOrientation orientation) {
		boolean canForce = true;
		ActivityInfo activityInfo = Util.getActivityInfo(activity);
		if (activityInfo != null) {
			int lockedOrientation = Util.getActivityOrientation(activity);
			// An unspecified activity orientation allows any forced orientation; a locked one
			// allows only the same value. Without activity info nothing can be forced.
			if (lockedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				canForce = lockedOrientation == orientation.mActivityInfoOrientation;
			}
			if (canForce) {
				canForce = (activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0
						&& (activityInfo.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) != 0;
			}
		}
		else {
			canForce = false;
		}
		return canForce;
	}
	
	/**
	 * Applies only to display ads that are expanded or fullscreen and not resized. With no
	 * requested orientation and changes disallowed, it locks the saved orientation; with a
	 * requested one the activity can honour, it locks that. isOrientationAppliedToFullscreen is
	 * set only outside the expanded and resized states, which leaves the fullscreen case.
	 */
	public final void forceOrientation() {
		if (this.isDisplayAd && (displayState == DisplayState.EXPANDED || this.isFullscreen) && displayState != DisplayState.RESIZED) {
			
			setOriginalActivityOrientation();
			int orientationPropertyToLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			boolean shouldUpdateOrientation = false;
			
			if (this.mraidBridgeForceOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && this.allowOrientationChange == false) {  //Lock to original orientation
				orientationPropertyToLock = activityOrientation;
				shouldUpdateOrientation = true;
				Util.lockActivityOrientation(getActivity(), orientationPropertyToLock);
			}
			else if (this.mraidBridgeForceOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && this.forceOrientation == true) { //Lock to new orientation
				orientationPropertyToLock = mraidBridgeForceOrientation;
				shouldUpdateOrientation = true;
				Util.lockActivityOrientation(getActivity(), orientationPropertyToLock);
			}
			
			//Update the value for isOrientationAppliedToFullscreen on collapse.
			if (shouldUpdateOrientation && displayState != DisplayState.RESIZED && displayState != DisplayState.EXPANDED) {
				this.isOrientationAppliedToFullscreen = true;
			}
		}
	}
	
	/**
	 * Skipped while expanded, so a repeat call cannot overwrite the orientation to restore on
	 * collapse with a forced one.
	 */
	final void setOriginalActivityOrientation() {
		if (displayState != DisplayState.EXPANDED) {
			activityOrientation = getActivityOrientation(getActivity());
		}
	}
	
	static int getActivityOrientation(Activity activity) {
		return Util.parseOrientation(Util.getOrientation(activity)).mActivityInfoOrientation;
	}
	
	/**
	 * Uses default names in DEFAULT state and current names in any other state, including a null
	 * state.
	 */
	final String getWebviewScreenSettings(int[] currentProperties) {
		String propertyType = "defaultX: %d,defaultY:%d,defaultWidth:%d,defaultHeight:%d";
		if (displayState != DisplayState.DEFAULT) {
			propertyType = "currentX: %d,currentY:%d,currentWidth:%d,currentHeight:%d";
		}
		return String.format(propertyType, currentProperties[0], currentProperties[1], currentProperties[2], currentProperties[3]);
	}

	/**
	 * Captures the WebView's screen position and size in dip, with position 0,0 when there is no
	 * WebView, and the screen size from Util's string fields, which must hold integers.
	 */
	final void setWebViewDefaults() {
		int[] points = new int[2];
		if (rhythmVpaidAdView != null) {
			rhythmVpaidAdView.getLocationOnScreen(points);
		}
		defaultX = getSizeInDip(points[0]);
		defaultY = getSizeInDip(points[1]);
		
		if (rhythmVpaidAdView != null) {
			defaultWidth = getSizeInDip(rhythmVpaidAdView.getWidth());
			defaultHeight = getSizeInDip(rhythmVpaidAdView.getHeight());
		}
		screenWidth = getSizeInDip(Integer.parseInt(Util.screenWidth));
		screenHeight = getSizeInDip(Integer.parseInt(Util.screenHeight));
	}
	
	/**
	 * At 320 dpi the factor is 2, so 960 px gives 480 dip; the result is truncated toward zero.
	 */
	private int getSizeInDip(int size) {
		return (int) (size / (this.context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	/**
	 * Returns a new array on each call, ordered x, y, width, height.
	 */
	final int[] getProperties() {
		int[] currentProperties = new int[4];
		currentProperties[0] = defaultX;
		currentProperties[1] = defaultY;
		currentProperties[2] = defaultWidth;
		currentProperties[3] = defaultHeight;				
		
		return currentProperties;
	}
	
	/**
	 * Only a resized ad is repositioned: its stored dip rectangle is converted back to pixels, and
	 * an edge that would leave the display resets that margin to 0. At density 2, x 200 and width
	 * 300 dip give left 400 and right 1000 px, so on a 720 px wide display the left margin becomes
	 * 0.
	 */
	@Override
	protected final void onConfigurationChanged(Configuration newConfig) {
		if (displayState == DisplayState.RESIZED) {
			//Get the current dimension and resize properly.
			if (displayState == DisplayState.RESIZED) {
				RhythmExpandView view = rhythmExpandView;
				int[] properties = resizedProperties;
				try {
					Point displaySize = Util.getDisplaySize(context);
					FrameLayout.LayoutParams resizeParams = new FrameLayout.LayoutParams(0, 0);
					int right = Util.convertDpToPixels(properties[0], context) + Util.convertDpToPixels(properties[2], context);
					int bottom = Util.convertDpToPixels(properties[1], context) + Util.convertDpToPixels(properties[3], context);
					resizeParams.leftMargin = Util.convertDpToPixels(properties[0], context);
					resizeParams.topMargin = Util.convertDpToPixels(properties[1], context);
					resizeParams.width = Util.convertDpToPixels(properties[2], context);
					resizeParams.height = Util.convertDpToPixels(properties[3], context);
					//Keep the resized view on screen
					if (right > displaySize.x) {
						resizeParams.leftMargin = 0;
					}
					if (bottom > displaySize.y) {
						resizeParams.topMargin = 0;
					}
					if (view.rhythmVideoAdInternal != null) {
						ViewGroup rootView = view.getRootView();
						((FrameLayout) view.rhythmVideoAdInternal.getRootView().findViewById(RhythmExpandView.ID_EXPAND_BACKGROUND)).setLayoutParams(resizeParams);
						if (rootView != null) {
							rootView.invalidate();
						}
					}
				}
				catch (Exception e) {
					if (null != view.rhythmVideoAdInternal.rhythmVideoAd) {
						view.rhythmVideoAdInternal.rhythmVideoAd.reportException(e, true, "");
					}
				}
			}			
		}
		// The superclass call runs in every case, after any repositioning.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * MRAID display states; setDisplayState sends the lower-case name to the page.
	 */
	enum DisplayState {
		EXPANDED, DEFAULT, RESIZED
	}

	/**
	 * Plain int constants compared with ==; 0 is not among them, which is the value of
	 * currentState until the first assignment.
	 */
	static final class State {
		public final static int error = 1;
		public final static int idle = 2;
		public final static int preparing = 3;
		public final static int playing = 4;
		public final static int paused = 5;
		public final static int stopped = 6;
		public final static int skipped = 7;
	}
}
