/*
 * Shows an image URL in a WebView. When the image size and a fixed pixel layout size are both
 * known, it wraps the image in generated HTML that scales the image to fill the view's limiting
 * side and centers it on black; otherwise it loads the URL directly. The view handles every touch
 * event itself and turns a press that stays within a small distance into a click.
 */
package com.calbevo.lib.image;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.calbevo.lib.activity.widget.NonLeakingWebView;

public class GifWebView extends NonLeakingWebView
{
    /**
     * Drag tolerance of 20 density-independent pixels, converted to screen pixels; at density 2.0
     * this is 40px.
     */
    private final float MOVE_THRESHOLD_PX = 20 * getResources().getDisplayMetrics().density;
    private boolean mMoveOccured;
    private float mDownPosX;
    private float mDownPosY;

    public GifWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    public GifWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public GifWebView(Context context) {
        super(context);
        initialize();
    }
    
    /**
     * Loads the URL right after setup, without the size-based layout.
     */
    public GifWebView(Context context, String url) {
        super(context);
        initialize();
        loadUrl(url);
    }
    
    private void initialize() {
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public void loadUrl(String url, int width, int height) {
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are non-positive, so only views with exact pixel
        // sizes get the generated page.
        if (width <= 0  || height <= 0 || getLayoutParams().width <= 0 || getLayoutParams().height <= 0) {
            loadUrl(url);
        }
        else {
            Uri resourceUri = Uri.parse(url);
            // The scheme and host form the base URL, which serves as the page origin for
            // loadDataWithBaseURL.
            String urlBase = resourceUri.getScheme() + "://" + resourceUri.getHost();
            String srcData = null;
            // The URL is HTML-escaped so that quotes or ampersands in it cannot break out of the
            // src attribute.
            String imgSrc = TextUtils.htmlEncode(url);

            int viewWidth = getLayoutParams().width;
            int viewHeight = getLayoutParams().height;
            Log.d("GIFF", "Screen width: " + viewWidth + ", IMG W: " + width + ", Screen H: " + viewHeight + ", Img H: " + height );
            // Floating-point division compares how many times the image fits each way, e.g. a
            // 1080x1920 view and a 500x400 image give 2.16 < 4.8, so width is the limiting side and the
            // image fills the width; otherwise it fills the height.
            if ((float) viewWidth / width < (float) viewHeight / height) {
                // A div fixed to the view's pixel size acts as a table whose cell centers the
                // image vertically, and margin auto centers it horizontally.
                srcData = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi' /></head><body style='margin: 0; padding: 0; background-color: black;'>"
                        + "<div style='top: 0; left: 0; width: " + viewWidth + "px; height: " + viewHeight + "px; position: absolute; display: table;'>"
                        + "<p style='display: table-cell; vertical-align: middle; padding: 0;'>"
                        + "<img src='" + imgSrc + "' style='display: block; margin: 0 auto; padding: 0; width: 100%;'/>"
                        + "</p></div></body></html>";
            }
            else {
                srcData = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi' /></head><body style='margin: 0; padding: 0; background-color: black;'>"
                        + "<div style='top: 0; left:0; width: " + viewWidth + "px; height: " + viewHeight + "px; position: absolute; display: table;'>"
                        + "<p style='display: table-cell; vertical-align: middle; padding: 0;'>"
                        + "<img src='" + imgSrc + "' style='display: block; margin: 0 auto; padding: 0; height: 100%;'/>"
                        + "</p></div></body></html>";

            }
            // A null MIME type makes the WebView treat the data as text/html.
            loadDataWithBaseURL(urlBase, srcData, null, null, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        int action = evt.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Each new press clears the drag flag and records where the press started.
                mMoveOccured = false;
                mDownPosX = evt.getX();
                mDownPosY = evt.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement beyond the threshold on either axis marks a drag. The flag stays set
                // until the next press, so moving back near the start still suppresses the click.
                if (Math.abs(evt.getX() - mDownPosX) > MOVE_THRESHOLD_PX
                        || Math.abs(evt.getY() - mDownPosY) > MOVE_THRESHOLD_PX) {
                    mMoveOccured = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoveOccured) {
                    performClick();
                }
                break;
        }
        // Returning true without calling super means the WebView's own scrolling and link handling
        // receive no touch events.
        return true;
    }
    
}
