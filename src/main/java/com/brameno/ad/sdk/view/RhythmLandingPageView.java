/*
 * Builds a landing page as a white frame that holds a RhythmWebView above a grey bottom toolbar
 * with back and forward arrows, a progress spinner and a Close button. The constructor schedules
 * the web view setup and buildLayout as one runnable through performOnUiThread, so fields such as
 * rhythmWebView, leftArrow and activityIndicator are filled only after that runnable has run.
 * AppWebViewClient then ties page loading to the toolbar: it shows the spinner when a page starts,
 * and when a page finishes it hides the spinner and enables each arrow from the web view's
 * history. Each link navigation is first offered to the RhythmVideoAdInternal, which may cancel
 * it. Close clears the web view through destroyLandingPageWebView and then sends a back press to
 * the hosting activity.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.util.Util;

/**
 * View representing the landing page. It is a web view with a tool bar.
 *
 */
public final class RhythmLandingPageView extends FrameLayout {
     /**
     * Landing page web view.
     */
    public RhythmWebView rhythmWebView = null;

    /* Context used to create the child views.*/
    private Context context = null;

    /* Progress indicator to show at the tool bar when page is getting loaded.*/
    protected ProgressBar activityIndicator;

    /* Left arrow to navigate backwards.*/
    protected Button leftArrow;

    /* Right arrow to navigate forwards.*/
    protected Button rightArrow;

    /**
     * Holds the arrows, spinner and Close button; its id is used to place the web view above it.
     */
    private RelativeLayout toolbar = null;
    /**
     * May be null; shouldOverrideUrlLoading then lets every navigation load.
     */
    private RhythmVideoAdInternal mRhythmVideoAdInternal = null;

    /**
     * Initialize the landing page view.
     *
     * @param context
     * @param rhythmVideoAdInternal
     */
    public RhythmLandingPageView(Context context, RhythmVideoAdInternal rhythmVideoAdInternal) {
        super(context);

        this.context = context;
        mRhythmVideoAdInternal = rhythmVideoAdInternal;
        setBackgroundColor(Color.WHITE);

        // When the context is not an Activity the runnable is dropped, so rhythmWebView stays null
        // and no layout is built.
        performOnUiThread(new Runnable() {
            @Override
            public void run() {
                rhythmWebView = new RhythmWebView(RhythmLandingPageView.this.context);
                rhythmWebView.setWebViewClient(new AppWebViewClient());
                rhythmWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                        // Hands custom views from the page, such as full-screen content, to the
                        // web view to show.
                        rhythmWebView.onShowCustomView(view, callback);
                    }

                    @Override
                    public void onHideCustomView() {
                        // The web view may already have been cleared by destroyLandingPageWebView
                        // when the page hides its custom view.
                        if (null != rhythmWebView) {
                            rhythmWebView.onHideCustomView();
                        }
                    }
                });

                rhythmWebView.setHorizontalScrollBarEnabled(false);
                rhythmWebView.setVerticalScrollBarEnabled(true);

                rhythmWebView.getSettings().setNeedInitialFocus(false);
                rhythmWebView.getSettings().setUserAgentString(rhythmWebView.getSettings().getUserAgentString());
                rhythmWebView.getSettings().setJavaScriptEnabled(true);
                rhythmWebView.getSettings().setLoadWithOverviewMode(true);
                // No new windows are made: a link that asks for one opens in this web view.
                rhythmWebView.getSettings().setSupportMultipleWindows(false);

                // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices
                // skip the call; false lets media start without a tap.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rhythmWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }

                // Runs last because buildLayout places the web view that was just configured.
                buildLayout();
            }
        });
    }

    /**
     * runOnUiThread runs at once when called on the UI thread and posts otherwise; with a
     * non-Activity context nothing runs.
     */
    public void performOnUiThread(final Runnable runnable) {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(runnable);
        }
    }


    /**
     * Method responsible for clearing the landing page's web view and it's contents
     */ public void destroyLandingPageWebView() {
        // remove webview
        if (rhythmWebView != null) {
            // Takes the layout holding the web view out of this frame before the web view is
            // cleaned.
            removeAllViews();
            Util.cleanWebView(rhythmWebView);
            // Set to null so a repeat call does nothing and the custom view callback can tell the
            // view is gone.
            rhythmWebView = null;
        }
    }


    /**
     * Build the tool bar for the landing page.
     *
     * @return layout
     */
    private View buildLayout() {
        // 50 dp toolbar height turned into pixels: at density 2.0 it becomes 100; the compound
        // assignment truncates, so 50 × 1.33 gives 66.
        int height = 50;
        if (getResources() != null) {
            float scale = getResources().getDisplayMetrics().density;
            height *= scale;
        }
        // bottom
        toolbar = new RelativeLayout(context);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolbar.setLayoutParams(rl);
        toolbar.setMinimumHeight(height);
        toolbar.setBackgroundColor(0xFF585757);

        // add buttons
        leftArrow = new ArrowView(context, true);
        // The fixed id 100 lets the right arrow be placed with RIGHT_OF this view.
        leftArrow.setId(100);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(height, height);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        arrowParams.leftMargin = 20;
        arrowParams.rightMargin = 20;
        leftArrow.setLayoutParams(arrowParams);

        toolbar.addView(leftArrow);
        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back
                rhythmWebView.goBack();
            }
        });

        rightArrow = new ArrowView(context, false);
        RelativeLayout.LayoutParams rightArrowParams = new RelativeLayout.LayoutParams(height, height);
        rightArrowParams.addRule(RelativeLayout.RIGHT_OF, 100);
        rightArrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightArrowParams.leftMargin = 20;
        rightArrowParams.rightMargin = 20;
        rightArrow.setLayoutParams(rightArrowParams);

        toolbar.addView(rightArrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward
                rhythmWebView.goForward();
            }
        });

        // Both arrows start disabled and drawn grey; onPageFinished enables them once there is
        // history to move through.
        leftArrow.setEnabled(false);
        rightArrow.setEnabled(false);

        // add button
        Button button = new Button(context);
        // Id 101 anchors the spinner, which sits LEFT_OF the Close button.
        button.setId(101);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, height - 10);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        button.setLayoutParams(buttonParams);
        button.setText("Close");
        toolbar.addView(button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws if the context is not a BrameNoAdActivity; the null check
                // covers only a null context.
                BrameNoAdActivity activity = ((BrameNoAdActivity) RhythmLandingPageView.this.getContext());
                if (activity != null) {
                    // The web view is cleared before the back press, so it is gone by the time the
                    // activity handles it.
                    destroyLandingPageWebView();
                    activity.onBackPressed();
                }
            }
        });

        // Progress indicator displayed when page is laoding.
        activityIndicator = new ProgressBar(context);
        activityIndicator.setIndeterminate(true);
        // The spinner is two thirds of the toolbar height: 100 px gives 66 px square.
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams((int) (height / 1.5), (int) (height / 1.5));
        progressParams.addRule(RelativeLayout.LEFT_OF, 101);
        progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
        progressParams.leftMargin = 20;
        progressParams.rightMargin = 20;
        activityIndicator.setLayoutParams(progressParams);

        toolbar.addView(activityIndicator);
        // Hidden until onPageStarted shows it.
        activityIndicator.setVisibility(View.INVISIBLE);

        // The id gives the ABOVE rule below an anchor on the toolbar.
        toolbar.setId(5030);

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(rl1);

        addView(layout);

        if (toolbar != null) {
            layout.addView(toolbar);
        }

        // The toolbar has not been laid out yet, so getHeight() is 0 and top becomes MATCH_PARENT
        // (-1 - 0 = -1); the ABOVE rule is what keeps the web view clear of the toolbar.
        int top = toolbar != null ? toolbar.getHeight() : 0;
        top = RelativeLayout.LayoutParams.MATCH_PARENT - top;

        RelativeLayout.LayoutParams resizelayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, top);
        // ALIGN_PARENT_TOP together with ABOVE stretches the web view from the top of the layout
        // down to the toolbar's top edge.
        resizelayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if (toolbar != null) {
            resizelayout.addRule(RelativeLayout.ABOVE, toolbar.getId());
        }

        rhythmWebView.setLayoutParams(resizelayout);
        rhythmWebView.layout.setLayoutParams(resizelayout);
        if (rhythmWebView.layout != null) {
            layout.addView(rhythmWebView.layout);
        }

        layout.setBackgroundColor(Color.WHITE);

        return layout;
    }

    /**
     * Button class for the back and forward arrows.
     */
    private final static class ArrowView extends Button {
        private final ShapeDrawable arrow;
        public ArrowView(Context c, boolean left) {
            super(c);

            // A right-pointing triangle in a 10 by 10 box with points (0,0), (10,5) and (0,10).
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(10, 5);
            path.lineTo(0, 10);
            path.lineTo(0, 0);
            if (left) {
                // Scaling x by -1 and shifting by 10 maps x to 10 - x, so the points become
                // (10,0), (0,5), (10,10) and the triangle points left.
                Matrix flipHorizontalMatrix = new Matrix();
                flipHorizontalMatrix.setScale(-1, 1);
                flipHorizontalMatrix.postTranslate(10,0);
                path.transform(flipHorizontalMatrix);
            }
            // PathShape scales the 10 by 10 path to whatever bounds the drawable gets.
            arrow = new ShapeDrawable(new PathShape(path, 10, 10));
            arrow.getPaint().setColor(Color.WHITE);
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The arrow fills the middle third of the button: a 100 px button draws it from 33 to
            // 66 on each axis.
            arrow.setBounds(getWidth() / 3, getHeight() / 3, 2 * getWidth() / 3, 2 * getHeight() / 3);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Button's own onDraw is not called, so no text is drawn, only the arrow in white when
            // enabled and grey when not.
            if (isEnabled()) {
                arrow.getPaint().setColor(Color.WHITE);
            } else {
                arrow.getPaint().setColor(Color.GRAY);
            }
            arrow.draw(canvas);
        }

    }

    /**
     * WebView client for the landing page. Used to listen to progress of loading pages and
     * navigations.
     */
    private final class AppWebViewClient extends WebViewClient {
        /**
         * Shows the spinner for every page start, including pages reached through the arrows.
         */
        public void onPageStarted(WebView view, java.lang.String url, Bitmap favicon) {
            // Start the activity indicator anyway and once loading is finished this activity
            // indicator will be set to hidden.
            activityIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (null != mRhythmVideoAdInternal) {
               // Returning true cancels the load when the ad object refuses the url; false lets
               // the web view load it.
               if (!mRhythmVideoAdInternal.shouldStartLoadForRequestWithURL(url)) {
                  return true;
               } else {
                  return false;
               }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            /*  Check whether back or forward navigation can be enabled. */
            leftArrow.setEnabled(view.canGoBack());
            // Updated after each finished page, so the arrows follow the web view's back and
            // forward history.
            rightArrow.setEnabled(view.canGoForward());
            // Page loading has finished. Make activity indicator hidden.
            activityIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
