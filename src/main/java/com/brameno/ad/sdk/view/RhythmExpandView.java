/*
 * Moves the ad view out of its place in the layout and into a black overlay added to the
 * activity's content view, which is how MRAID expand and resize are shown here. Before moving, a
 * transparent placeholder takes its slot, tagged with the child index and margins so the position
 * can be restored. expand reads width, height, x and y from the URL query in dips, scales them by
 * density and fits them to the display. resize places the ad relative to its own on-screen
 * position and keeps it inside the root view. For a two-part expand, a second web view loads the
 * URL parameter, and cleanUp releases it.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

//Class to manage mraid expand view and the overlay layout
public final class RhythmExpandView 
{
	/**
	 * Query string read by expand for width, height, x, y and the two-part URL parameter.
	 */
	private String url;
	RhythmVideoAdInternal rhythmVideoAdInternal; 
	
	/**
	 * Fixed view ids for the placeholder and the black overlay, so other code can find them by id.
	 */
	static final int ID_EXPAND_PLACEHOLDER = 5000;
	static final int ID_EXPAND_BACKGROUND = 5010;
	
	/**
	 * Filled only by resize; expand does not touch it.
	 */
	private MraidScreenMetrics mScreenMetrics;
	/**
	 * Set on each expand call: true when the URL has a non-empty URL parameter.
	 */
	boolean isTwoPart = false;
	private String twoPartUrl = "";
	/**
	 * Owned here: a new one replaces and cleans up the previous one, and cleanUp releases it.
	 */
	RhythmWebView twoPartWebView = null;
	
	public RhythmExpandView(String url, RhythmVideoAdInternal rhythmVideoAdInternal)
	{
		this.url = url;
		this.rhythmVideoAdInternal = rhythmVideoAdInternal;
	}
	
	    /**
	     * After this, twoPartWebView is null; loadTwoPart creates a new one if expand runs again.
	     */
	    public final void cleanUp() {
        Util.cleanWebView(twoPartWebView);
        twoPartWebView = null;
        
    }
	
	//Add the expanded view to the overlay layout for placement
	private void addToExpandView(FrameLayout.LayoutParams layoutParams, ViewGroup rootViewGroup)
	{
		if(rhythmVideoAdInternal == null)
		{return;}
		
		// The placeholder keeps the ad's old slot and layout params, so siblings do not shift when
		// the ad leaves.
		FrameLayout placeholderLayout = new FrameLayout(rhythmVideoAdInternal.getContext());
		placeholderLayout.setId(ID_EXPAND_PLACEHOLDER);
		placeholderLayout.setBackgroundColor(Color.TRANSPARENT);

		// store the view's position in it's layout, so we can restore later.
		ViewGroup.LayoutParams lps = rhythmVideoAdInternal.getLayoutParams();
		ViewGroup parent = (ViewGroup) rhythmVideoAdInternal.getParent();

		// Finds the ad's index among its siblings; the placeholder is inserted at that same index.
		int count = parent.getChildCount();
		int index = 0;
		for(index = 0; index < count; index++)
		{
			if(parent.getChildAt(index) == rhythmVideoAdInternal)
			{ break;}
		}
		// Tag layout is {index, left, top, right, bottom} when margins exist, otherwise {index}
		// alone.
		if (lps instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams mlps = (ViewGroup.MarginLayoutParams) rhythmVideoAdInternal
			.getLayoutParams();
			placeholderLayout.setTag(new int[] { index, mlps.leftMargin, mlps.topMargin, mlps.rightMargin,
				mlps.bottomMargin });
		}
		else
		{
			placeholderLayout.setTag(new int[] { index });
		}
		// The placeholder is added before the ad is removed, so the index still points at the ad's
		// slot.
		parent.addView(placeholderLayout, index, lps);
		parent.removeView(rhythmVideoAdInternal);
		FrameLayout mBackground = new FrameLayout(rhythmVideoAdInternal.getContext());
		mBackground.setId(ID_EXPAND_BACKGROUND);
		mBackground.setBackgroundColor(Color.BLACK);

		// Returning true consumes every touch, so views under the overlay get no input while it is
		// shown.
		mBackground.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		// Inside the overlay the ad fills the whole background; the size passed in applies to the
		// overlay itself.
		mBackground.addView(rhythmVideoAdInternal, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.FILL_PARENT));
		
		
		RLog.d("layoutParams (" + layoutParams.width + ", " + layoutParams.height + ") ");
		
		//Add the overlay layout onto the top view to the expanded view
		rootViewGroup.addView(mBackground, layoutParams);
	}
	
	//Execute the mraid expand command
	final protected void expand()
	{
		// Without an ad view there is nothing to move, so the call returns without reporting
		// anything.
		if(rhythmVideoAdInternal == null)
		{ return;}
		
		try
		{		
			// Decided before any sizing, because the two-part web view is loaded only after the
			// size is known.
			isTwoPart = !Util.isNull(ClickHandler.getQueryParameters(url, "URL"));
			
			ViewGroup rootViewGroup = getRootView();	
			FrameLayout.LayoutParams layoutParams = null;
					
			float density =  rhythmVideoAdInternal.getContext().getResources().getDisplayMetrics().density;
			
			RhythmExpandViewDimensions dimensions = dimensionsFromUrl(url);
			// With no width and height in the URL, the expand size defaults to the full size of
			// the root content view.
			if (null == dimensions)
			{
				if (null != rootViewGroup)
				{
					layoutParams = new FrameLayout.LayoutParams(rootViewGroup.getWidth(), rootViewGroup.getHeight());
				}
			}
			else
			{	
				// Assumes the ad's context is an Activity; a failed cast is caught and reported
				// below.
				Window windows =  ((Activity) rhythmVideoAdInternal.getContext()).getWindow();
				int originalViewTop = windows.findViewById(Window.ID_ANDROID_CONTENT).getTop();
				
				//Substract Y if originalViewTop is greater than 0
				dimensions.y -= originalViewTop;
				
				if (dimensions.y < 0)
				{ dimensions.y = 0;}

				// URL values are dips. At density 2, width 320 and height 50 become 640 by 100
				// pixels.
				layoutParams = new FrameLayout.LayoutParams((int) (dimensions.width * density), (int) (dimensions.height * density));

				layoutParams.leftMargin = (int) (dimensions.x * density);
				layoutParams.topMargin = (int) (dimensions.y * density);
			}

			if (null != layoutParams)
			{
				// The clamped size and position replace layoutParams.
				layoutParams = withinBounds(dimensions, layoutParams);
				
				// The clamped size goes to the ad as its expand params, while the overlay below is
				// always added full screen.
				rhythmVideoAdInternal.setExpandLayoutParams(layoutParams);
				int width = layoutParams.width;
				int height = layoutParams.height;
					
				if(isTwoPart)
				{
					// Gets the clamped size, so the second web view fits within the display.
					loadTwoPart(width,height);
				}
			}
			
			//Add the overlay layout on to the top view to the expanded view
			if(null != rootViewGroup)	
			{
				FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
					addToExpandView(layoutParams2, rootViewGroup);
			}
		}
		catch(Exception exception)
		{
			// Any failure, such as a non-numeric query value, is reported through the ad's
			// listener and not thrown.
			if(null != rhythmVideoAdInternal.rhythmVideoAd)
			{
				rhythmVideoAdInternal.rhythmVideoAd.reportException(exception);
			}
		}

		
	}
	
	private void loadTwoPart(int width, int height)
	{
		//Load two part and set clinet handlers for the same
		if (null != rhythmVideoAdInternal)
		{
			// Read again from url rather than cached, so it matches the query that set isTwoPart.
			twoPartUrl = ClickHandler.getQueryParameters(url, "URL");
			
			// Cleans up any earlier two-part view first, so only one stays in use.
			if (null != twoPartWebView)
			{
			    Util.cleanWebView(twoPartWebView);
				twoPartWebView = null;
			}
			
			twoPartWebView = new RhythmWebView(rhythmVideoAdInternal.getContext());
			twoPartWebView.setWebViewClient(new AppWebViewClient());
			twoPartWebView.setWebChromeClient(new WebChromeClient());
			
			RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(width, height);
			twoPartWebView.setLayoutParams(webViewParams);
			// The same params object is set on both the web view and its wrapper layout, so both
			// get the same size.
			twoPartWebView.layout.setLayoutParams(webViewParams);
			
			//Swap the vpaid layout out for the two part layout
			RelativeLayout twoPartLayout = twoPartWebView.layout;
			RelativeLayout vpaidLayout;
			// The vpaid layout is taken out only when both the vpaid view and its layout exist;
			// the two-part layout then takes its place in webViewLayout.
			if (null != rhythmVideoAdInternal.rhythmVpaidAdView
					&& null != (vpaidLayout = rhythmVideoAdInternal.rhythmVpaidAdView.layout))
			{
				rhythmVideoAdInternal.webViewLayout.removeView(vpaidLayout);
			}
			if (null != twoPartLayout)
			{
				rhythmVideoAdInternal.webViewLayout.addView(twoPartLayout);
			}
	
			// Loads only after the layout is attached, so the page renders into the new container.
			twoPartWebView.loadUrl(twoPartUrl);
		}
	}
	
	//Function to check whether bounds for the expanded view is within the screen size
	private FrameLayout.LayoutParams withinBounds(RhythmExpandViewDimensions dimensions,FrameLayout.LayoutParams origLayoutParams) 
	{	
		// Without an ad view a zero-size params object is returned, never null.
		if(rhythmVideoAdInternal == null)
		{ return new  FrameLayout.LayoutParams(0,0); }
		float density =  rhythmVideoAdInternal.getContext().getResources().getDisplayMetrics().density;
		Display display = ((WindowManager) rhythmVideoAdInternal.getContext().getApplicationContext().getSystemService(
		Context.WINDOW_SERVICE)).getDefaultDisplay();
			
		
		int maxWidth = 0;
		int maxHeight = 0;
		int currXPad = 0;
		int currYPad = 0;
		
		Point p = new Point();
		display.getSize(p);
		
		maxWidth = p.x;
		maxHeight = p.y;
		
		// Calculate the status bar height

        Rect frame = new Rect();
        int statusBarHeight;
        Window windows = ((Activity) rhythmVideoAdInternal.getContext()).getWindow();
        windows.getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = windows.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // The status bar height is removed from the usable height only at density exactly 1.
        if (density == 1
                ) {
            //Substract any status bar only if the default density is set
            maxHeight -= statusBarHeight;
        }
        
		
		
		int currWidth = origLayoutParams.width;
		int currHeight = origLayoutParams.height;
		
		// dimensions is null when expand used the root view size; the padding then stays 0.
		if (null != dimensions)
		{
			currXPad = (int) (dimensions.x * density);
			currYPad = (int) (dimensions.y * density);
		}
		
		 RLog.d("Max " + maxWidth + ":" + maxHeight + " Curr " + currWidth + ":" + currHeight);
					 
		 int limit = 0;
		 // Scales down while keeping the height-to-width ratio, at most two passes. With max
		 // 800x1200 and current 1000x500: ratio 0.5, width clip 100, height clip -350, so width
		 // becomes 800 and height 400.
		 while (currWidth > maxWidth || currHeight > maxHeight)
		 {
			float ratio = (float) currHeight / (float) currWidth;
			// Both clips are multiplied by the same positive ratio, so the comparison amounts to
			// choosing the axis that overflows more.
			float widthClip = (float) (currWidth - maxWidth) * ratio;
			float heightClip = (float) (currHeight - maxHeight) * ratio;
					
			if ((int) widthClip > (int) heightClip)
			{
				currWidth = maxWidth;
				currHeight = (int) ((float) maxWidth * ratio);
			}
			else
			{
				currHeight = maxHeight;
				currWidth = (int) ((float) maxHeight / ratio);
			}
			
			if (++limit >= 2)
			{  break;}
		 }
		
		 // An offset that would push the view past the edge drops to 0 instead of being reduced.
		 // For example, width 800 with pad 100 and max 800 gives a pad of 0.
		 if (currWidth + currXPad > maxWidth)
		 {  currXPad = 0;}
		
		 if (currHeight + currYPad > maxHeight)
		 {  currYPad = 0;}
				
		 RLog.d("Width:" + currWidth + " Height:" + currHeight + " Xpad:" + currXPad + " Ypad:" + currYPad);
					
		 // The padding that still fits becomes the margins.
		 FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(currWidth, currHeight);
		 layoutParams.leftMargin = currXPad;
		 layoutParams.topMargin = currYPad;
		 return layoutParams;
	}
	
	final private class AppWebViewClient extends WebViewClient 
	{
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			//No implementation
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{ 
			// Returning false keeps link navigation inside the two-part web view.
			return false; 
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
		}
	}
	
	//Function to calculate expandview dimensions in pixels
	private RhythmExpandViewDimensions dimensionsFromUrl(String url1)
	{
		RhythmExpandViewDimensions result = null;
		// Needs both width and height, or it returns null. x and y are used only as a pair,
		// otherwise both are 0. A non-numeric value throws NumberFormatException.
		if ((ClickHandler.getQueryParameters(url1, "width") != null) && (ClickHandler.getQueryParameters(url1, "height") != null))
		{
			result = new RhythmExpandViewDimensions();
			result.width = Integer.parseInt(ClickHandler.getQueryParameters(url1, "width"));
			result.height = Integer.parseInt(ClickHandler.getQueryParameters(url1, "height"));

			if ((ClickHandler.getQueryParameters(url1, "x") != null) && (ClickHandler.getQueryParameters(url1, "y") != null))
			{
				result.x = Integer.parseInt(ClickHandler.getQueryParameters(url1, "x"));
				result.y = Integer.parseInt(ClickHandler.getQueryParameters(url1, "y"));
			}
			else
			{
				result.x = 0;
				result.y = 0;
			}
		}

		return result;
	}
	
	//Retrieve the rootview pointer
	final ViewGroup getRootView() {
        if(rhythmVideoAdInternal == null)
        {return null;}
        
	    // Looks up the standard content frame under the ad's root view; returns null when there is
	    // no ad or root.
	    View bv = rhythmVideoAdInternal.getRootView();
	    if(bv == null)
	    {
	        return null;
	    }
		return (ViewGroup) bv.findViewById(android.R.id.content);
	}
	
	//Function to calculate pixels from dips
	private static int dipsToIntPixels(final float dips, Context context) 
	{
		// Adds 0.5 so the cast rounds to nearest. For example, 33 dips at density 1.5 gives 49.5 +
		// 0.5 = 50.
		return (int)(dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	//Function to ensure min <= val <= max
	private static int clampInt(final int min, final int val, final int max) 
	{
		// When max is below min, min wins. For example, clampInt(0, -120, 1080) gives 0.
		return Math.max(min, Math.min(val, max));
	}
	
	//The resize call with mraid JS
	public final void resize(Context context, String queryString) 
	{
		try
		{	
			ViewGroup rootViewGroup = getRootView();
			
			// All four values are required; a missing or non-numeric one throws, and the outer
			// catch reports it.
			int requestedWidthDips = Integer.parseInt(ClickHandler.getQueryParameters(queryString, "width"));
			int requestedHeightDips = Integer.parseInt(ClickHandler.getQueryParameters(queryString, "height"));
			int offsetXDips = Integer.parseInt(ClickHandler.getQueryParameters(queryString, "offsetX"));
			int offsetYDips = Integer.parseInt(ClickHandler.getQueryParameters(queryString, "offsetY"));
	  
			if(rhythmVideoAdInternal != null) 
			{
			    try
			    {
				DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
				// Rebuilt on every resize, so the rects always describe the current layout.
				mScreenMetrics = new MraidScreenMetrics(context, mDisplayMetrics.density);
				mScreenMetrics.mScreenRect.set(0, 0, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
				mScreenMetrics.convertToDips(mScreenMetrics.mScreenRect, mScreenMetrics.mScreenRectDips);
				
				RLog.d("displayMetrics (" + mDisplayMetrics.widthPixels + ", " + mDisplayMetrics.heightPixels + ") ");
				
				int[] mTmpLoc = new int[2];
				
				if (null != rootViewGroup)
				{
				    //Get and store the root view group location and set it to the screen metric member
					rootViewGroup.getLocationOnScreen(mTmpLoc);
					mScreenMetrics.mRootViewRect.set(mTmpLoc[0], mTmpLoc[1], mTmpLoc[0] + rootViewGroup.getWidth(), mTmpLoc[1] + rootViewGroup.getHeight());
					mScreenMetrics.convertToDips(mScreenMetrics.mRootViewRect, mScreenMetrics.mRootViewRectDips);
				}

		        //Get and store the default ad location and set it to the screen metric member
				rhythmVideoAdInternal.getLocationOnScreen(mTmpLoc);
				// The default and current rects are both read from the same view's location, so
				// here they hold the same values.
				mScreenMetrics.mDefaultAdRect.set(mTmpLoc[0], mTmpLoc[1], mTmpLoc[0] + rhythmVideoAdInternal.getWidth(), mTmpLoc[1] + rhythmVideoAdInternal.getHeight());
				mScreenMetrics.convertToDips(mScreenMetrics.mDefaultAdRect, mScreenMetrics.mDefaultAdRectDips);
				
				//Get and store the current ad location and set it to the screen metric member
                rhythmVideoAdInternal.getLocationOnScreen(mTmpLoc);
                mScreenMetrics.mCurrentAdRect.set(mTmpLoc[0], mTmpLoc[1], mTmpLoc[0] + rhythmVideoAdInternal.getWidth(), mTmpLoc[1] + rhythmVideoAdInternal.getHeight());
                mScreenMetrics.convertToDips(mScreenMetrics.mCurrentAdRect, mScreenMetrics.mCurrentAdRectDips);
			    }
			    catch(Exception exception)
			    {
			        if(null != rhythmVideoAdInternal.rhythmVideoAd)
			        {
			            rhythmVideoAdInternal.rhythmVideoAd.reportException(exception);
			        }
			    }
			}
			
			int requestedWidthPixels = dipsToIntPixels(requestedWidthDips, context);
		    int requestedHeightPixels = dipsToIntPixels(requestedHeightDips, context);
		    int offsetXPixels = dipsToIntPixels(offsetXDips, context);
		    int offsetYPixels = dipsToIntPixels(offsetYDips, context);

		   
		    RLog.d("resize width,height,offsetX,offsetY (" + requestedWidthPixels + ", " + requestedHeightPixels
		            + ", " + offsetXPixels + ", " + offsetYPixels + ") ");
		    
		    final int ad_left = mScreenMetrics.mDefaultAdRect.left;
		    final int ad_top = mScreenMetrics.mDefaultAdRect.top;
		
		    // The offsets are relative to the ad's current top-left on screen, not to the screen
		    // origin.
		    final int left = ad_left + offsetXPixels;
		    final int top = ad_top + offsetYPixels;
		    
		    
		    RLog.d("mScreenMetrics left,top (" + mScreenMetrics.mDefaultAdRect.left + ", " + mScreenMetrics.mDefaultAdRect.top + ") ");
		    
		    final Rect resizeRect = new Rect(left, top, left + requestedWidthPixels, top + requestedHeightPixels);
		    
		    RLog.d("margin rect left,top,right,bottom (" + left + ", " + top + ", "
		            + left + requestedWidthPixels + ", " + top + requestedHeightPixels + ") ");
		    
		    final Rect maxRect = mScreenMetrics.mRootViewRect;
		    
            // An oversized request is only logged; the clamping below still runs.
            if (resizeRect.width() > maxRect.width() || resizeRect.height() > maxRect.height())
            {

                RLog.d("resizeProperties specified a size (" + requestedWidthDips + ", "
                        + requestedHeightDips + ") and offset (" + offsetXDips + ", "
                        + offsetYDips
                        + ") that doesn't allow the ad to appear within the max allowed size ("
                        + mScreenMetrics.mRootViewRectDips.width() + ", "
                        + mScreenMetrics.mRootViewRectDips.height() + ")");
            }
            
            // Shift the rect as necessary to keep it within the root view.
            final int newX = clampInt(maxRect.left, resizeRect.left, maxRect.right - resizeRect.width());
            final int newY = clampInt(maxRect.top, resizeRect.top, maxRect.bottom - resizeRect.height());
            resizeRect.offsetTo(newX, newY);
            
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(resizeRect.width(), resizeRect.height());
            // Margins are relative to the root view, because the overlay is added inside it.
            lps.leftMargin = resizeRect.left - mScreenMetrics.mRootViewRect.left;
            lps.topMargin = resizeRect.top - mScreenMetrics.mRootViewRect.top;
            
            if(rhythmVideoAdInternal != null) 
            {
                rhythmVideoAdInternal.setDisplayStateProperties(lps);
            }
            
            //Add the expanded view to the overlay
            if (null != rootViewGroup)
            {
                // Unlike expand, the overlay gets the resized size and margins, not full screen.
                addToExpandView(lps, rootViewGroup);
            }
		}
		catch(Exception exception)
		{
			
			if(null != rhythmVideoAdInternal.rhythmVideoAd)
			{
				rhythmVideoAdInternal.rhythmVideoAd.reportException(exception);
			}
		}	
	}
	
	//Class to store viewdimensions of the viewgroup
	private final static class RhythmExpandViewDimensions 
	{
		/**
		 * Set by dimensionsFromUrl in dips; expand later shifts y and scales all four by density.
		 */
		public int width;
		public int height;
		public int x;
		public int y;
		public RhythmExpandViewDimensions() { /* No statements */ }
	}
	
	//Class to store metrics of the screen
	final class  MraidScreenMetrics 
	{	
		private final Context mContext;
		private final float mDensity;
		
		final Rect mScreenRect;
		final Rect mScreenRectDips;
		
		final Rect mRootViewRect;	
		final Rect mRootViewRectDips;
		
		
		final Rect mDefaultAdRect;
		final Rect mDefaultAdRectDips;
		
		final Rect mCurrentAdRect;
		final Rect mCurrentAdRectDips;
		
		MraidScreenMetrics(Context ctx, float density) 
		{
			// Keeps the application context, whose display density convertToDips uses.
			mContext = ctx.getApplicationContext();
			mDensity = density;
			mScreenRect = new Rect();
			mScreenRectDips = new Rect();
			
			mRootViewRect = new Rect();
			mRootViewRectDips = new Rect();
			
			mCurrentAdRect = new Rect();
			mCurrentAdRectDips = new Rect();
			
			mDefaultAdRect = new Rect();
			mDefaultAdRectDips = new Rect();
		}
		
		final void convertToDips(Rect sourceRect, Rect targetRect) 
		{
			int xPx = sourceRect.left;
			int yPx = sourceRect.top; 
			int rightPx = sourceRect.right;
			int bottomPx = sourceRect.bottom;
			
			// Divides by density and rounds to nearest. For example, 151 px at density 1.5 gives
			// 100.67 + 0.5, which becomes 101.
			int leftDips = (int)(xPx / mContext.getResources().getDisplayMetrics().density + 0.5f);
			int topDips = (int)(yPx / mContext.getResources().getDisplayMetrics().density + 0.5f);
			int rightDips = (int)(rightPx / mContext.getResources().getDisplayMetrics().density + 0.5f);
			int bottomDips = (int)(bottomPx / mContext.getResources().getDisplayMetrics().density + 0.5f);
			
			targetRect.set(leftDips, topDips, rightDips, bottomDips);
		}
	}
	
}
