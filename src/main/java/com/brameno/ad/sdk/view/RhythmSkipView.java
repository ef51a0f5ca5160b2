/*
 * Shows the ad's skip button as a fixed-size web page with a transparent background and forwards
 * the page's skip click to the ad. setCloseButtonImage records the url and loads it on the UI
 * thread through SkipUrlLoader. When that same url finishes loading, onPageFinished calls
 * initSkip, which runs the page's net.rnmd.initSkip(true) script. The page reports clicks back by
 * calling onBridgeCalls on the object registered under SKIP_BRIDGE_NAME. handleBridgeCall turns a
 * skip event into removing an expanded view or skipping the ad. Exceptions on these paths are
 * passed to rhythmVideoAd.reportException when that object exists.
 */
package com.brameno.ad.sdk.view;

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

public final class RhythmSkipView extends RelativeLayout {
	RhythmVideoAdInternal rhythmVideoAdInternal;
	private LinearLayout parentLinearLayout;
    /**
     * JavaScript on the skip page reaches WebSkipInterface under this global name.
     */
    private final String SKIP_BRIDGE_NAME = "rnmdBridgeCalls";
	int height;
	int width;
	WebView webview = null;
	/**
	 * Set by setCloseButtonImage and compared with each finished url, so only the skip button page
	 * triggers initSkip.
	 */
	String skipButtonUrl = "";
	LinearLayout webviewLinearLayout;
	
	public RhythmSkipView (Context context, RhythmVideoAdInternal rhythmVideoAdInternal, int width, int height){
		super (context);
		this.height = height;
		this.width = width;
		this.rhythmVideoAdInternal = rhythmVideoAdInternal;
		
		
		parentLinearLayout = new LinearLayout (context);
		
		webviewLinearLayout = new LinearLayout (context);
		
		RelativeLayout.LayoutParams linearLayoutFrame = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The web view and its wrapper both take the width and height given to the constructor, in
        // pixels.
        LinearLayout.LayoutParams webViewLayoutParam = new LinearLayout.LayoutParams (this.width, this.height);
        
        parentLinearLayout.setLayoutParams(linearLayoutFrame);
        webviewLinearLayout.setLayoutParams(webViewLayoutParam);
        
        webview = new WebView (context);
        webview.setLayoutParams(webViewLayoutParam);
        webviewLinearLayout.addView(webview);
        
        parentLinearLayout.addView(webviewLinearLayout);
        setLayoutParams(linearLayoutFrame);
        addView(parentLinearLayout);
        /*
         * Added javascript interface for handling object calls. Calls are bridged from javascript to java via this interface.
         */
        webview.addJavascriptInterface(new WebSkipInterface(context), SKIP_BRIDGE_NAME);
        webview.setWebViewClient(new AppWebViewClient ());
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setScrollContainer(false);
        
        webview.getSettings().setNeedInitialFocus(false);
        webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        Util.enableChromeDebugging();

        // A transparent background lets the views behind show wherever the page draws nothing.
        webview.setBackgroundColor(Color.TRANSPARENT); 
        webview.setTag(RhythmConstants.UI_TAG_SKIP_WEBVIEW);
        
    }
	/**
	 * With a context that is not an Activity the runnable never runs, so neither loading nor
	 * initSkip happens.
	 */
	void  performOnUiThread (final Runnable runnable){
        if (getContext() instanceof Activity) {
            ((Activity)getContext()).runOnUiThread(runnable);
        }
    }
	/**
	 * Loads the skip button page; its finishing calls initSkip.
	 */
	final void setCloseButtonImage(String url) {
		skipButtonUrl = url;
		performOnUiThread(new SkipUrlLoader(this, url));
	}

	// For load skip button
	void initSkip(){
		performOnUiThread (new Runnable(){

			public void run() {
				try {
		            // The loaded url becomes "javascript:net.rnmd.initSkip(true)", which runs the
		            // script inside the page already shown.
		            webview.loadUrl(String.format("javascript:%s", "net.rnmd.initSkip(" +true +")"));
				} catch (Exception ex) {
					if (null != rhythmVideoAdInternal && null != rhythmVideoAdInternal.rhythmVideoAd) {
			            rhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
					}
		        }						
			}
		});

	}

	// Handles a call bridged from the skip button page; a skip click skips or closes the ad.
	private static void handleBridgeCall (final RhythmSkipView skipView, String bridgeCall) {
        // A null event type means the call was not recognised, and it is ignored.
        ClickHandler.ClickEventType clickEventType = ClickHandler.getEventType(bridgeCall);
        if (null != clickEventType) {
	        switch (clickEventType) {
	        case clickSkip:
	        	   // parseBoolean is true only for "true" in any case; a missing or other value
	        	   // leaves the ad untouched.
	        	   if(Boolean.parseBoolean(ClickHandler.getQueryParameters(bridgeCall, "skipped"))) {
	        		RhythmVideoAdInternal rhythmVideoAdInternal = skipView.rhythmVideoAdInternal;
	 	            // If the expanded view is already present then remove the expanded view.
	 	            if (rhythmVideoAdInternal.isDisplayAd &&
	 	                rhythmVideoAdInternal.displayState != RhythmVideoAdInternal.DisplayState.DEFAULT) {
	 	               rhythmVideoAdInternal.removeExpandedViewBeforeAdClose();
	 	            } else {
	 	            	rhythmVideoAdInternal.skipAd("");
	 	            	
	 	            }
		 	       // The busy state is cleared after either branch.
		 	       if (rhythmVideoAdInternal.rhythmVideoAd != null) {
		 	           rhythmVideoAdInternal.rhythmVideoAd.clearBusyState();
		 	       }
	        	   }
	        	break;
	        default:
	        		break;
	        	}
        }
	}
	
	// Interface class for the communication with the javascript functions.
	public class WebSkipInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebSkipInterface(Context c) {
            mContext = c;
        }

        /** Function for receiving calls from the javascript of the skip button page
         * @param str string
         */
        @JavascriptInterface
        public void onBridgeCalls(final String str) {
            // WebView calls bridge methods on its own background thread, not the UI thread, so
            // handleBridgeCall runs there.
            try {
            	handleBridgeCall(RhythmSkipView.this, str);
            } catch (Exception ex) {
                if (null != rhythmVideoAdInternal && null != rhythmVideoAdInternal.rhythmVideoAd) {
                    rhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
                }
            }
        }
    }


	private final class AppWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the web view load every url itself.
			return false;
		}
		
		public void onPageStarted(WebView view, java.lang.String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try{
				// An exact string match: a page that ends on a different url, such as after a
				// redirect, does not start initSkip.
				if(url.equals(skipButtonUrl)){
					initSkip();
				}
			}catch(Exception ex) {
				if (null != rhythmVideoAdInternal && null != rhythmVideoAdInternal.rhythmVideoAd) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
				}
			}
		}
	}
}
