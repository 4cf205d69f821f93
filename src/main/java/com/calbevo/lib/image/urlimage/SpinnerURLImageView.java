/*
 * Adds a loading indicator and load notifications to URLImageView. While a URL is pending, the
 * background is animated, either by restarting an AnimationDrawable background or by rotating the
 * whole view, and a loaded bitmap stops the animation. A loaded flag drives a listener that
 * receives the image dimensions or a failure, and an extra visibility value keeps the view shown
 * only until an image has loaded. Most visual changes are posted to the view's message queue, so
 * they run after the calling code.
 */
package com.calbevo.lib.image.urlimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calbevo.lib.R;

public class SpinnerURLImageView extends URLImageView {
    protected static String TAG = SpinnerURLImageView.class.getSimpleName();

    protected Animation mBackgroundAnimation = null;
    protected ImageLoadListener mLoadListener = null;
    protected boolean mIsImageLoaded = false;
    protected boolean mVisibleWhileLoading = false;

    public SpinnerURLImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBackgroundDrawable = getBackground();
    }

    public SpinnerURLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundDrawable = getBackground();
    }

    public SpinnerURLImageView(Context context) {
        super(context);
        mBackgroundDrawable = getBackground();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is dropped so that beginAnimation loads a fresh one after the view is
        // reattached.
        stopAnimation();
        mBackgroundAnimation = null;
        super.onDetachedFromWindow();
    }

    public boolean isLoaded() {
        return mIsImageLoaded;
    }

    protected void loadAnimation() {
        mBackgroundAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_indefinitly);
        mBackgroundAnimation.setAnimationListener(null);
    }

    public static interface ImageLoadListener {
        public void onLoaded(final int width, final int height);
        public void onLoadFailed();
    }

    public void setOnLoadListener(final ImageLoadListener loadListener) {
        mLoadListener = loadListener;
    }

    /**
     * Besides releasing the bitmap, this hides the spinner by clearing the background in a posted
     * runnable, and it reports the reset to the listener as a failed load.
     */
    @Override
    public synchronized void resetImage() {
        super.resetImage();
        setIsLoaded(false);
        post(new Runnable() {
            @Override
            public void run() {
            setBackgroundDrawable(null);
            }
        });
        
        if (mLoadListener != null) {
            mLoadListener.onLoadFailed();
        }
    }

    @Override
    public void resetImage(String uriPath) {
        // Unlike the no-arg reset, this does not notify the listener. It remembers the pending URL
        // and starts the spinner when the path is non-empty.
        super.resetImage();
        mUrl = uriPath;
        setIsLoaded(false);
        if (!TextUtils.isEmpty(uriPath)) {
            beginAnimation();
        }    
    }
  
    protected void beginAnimation() {
        if (mBackgroundDrawable != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Stopping first makes start replay the frame animation from its beginning.
                    if (mBackgroundDrawable instanceof AnimationDrawable) {
                        ((AnimationDrawable)mBackgroundDrawable).stop();
                        ((AnimationDrawable)mBackgroundDrawable).start();
                    }
                    else {
                        // The rotation is loaded on first use and again after a detach has cleared
                        // it.
                        if (mBackgroundAnimation == null) {
                            loadAnimation();
                        }
                        if (mBackgroundAnimation != null) {
                            SpinnerURLImageView.this.startAnimation(mBackgroundAnimation);
                        }
                    }
                }
            });
        }
    }

    protected void stopAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                // Without an AnimationDrawable background, any view animation is cleared instead.
                if (mBackgroundDrawable != null && mBackgroundDrawable instanceof AnimationDrawable) {
                    ((AnimationDrawable)mBackgroundDrawable).stop();
                }
                else {
                    SpinnerURLImageView.this.clearAnimation();
                }
            }
        });
    }

    private void resetImageInternal(String uriPath) {
        super.resetImage();
        mUrl = uriPath;
        // Sets the flag directly rather than through setIsLoaded, because the caller chooses the
        // visibility right afterwards.
        mIsImageLoaded = false;
        if (!TextUtils.isEmpty(uriPath)) {
            beginAnimation();
        }    
    }

    @Override
    public void setVisibility(int visibility) {
        setVisibility(visibility, false);
    }

    public void setVisibility(int visibility, boolean forceReloadImage) {
        // 108 lies outside VISIBLE, INVISIBLE and GONE, so it switches on a mode where the view is
        // visible until an image loads and gone afterwards. Any other value leaves the mode.
        if (visibility == VISIBLE_WHILE_LOADING) {
            mVisibleWhileLoading = true;
            if (forceReloadImage) {
                resetImageInternal(mUrl);
            }
            if (mIsImageLoaded) {
                super.setVisibility(View.GONE);
            }
            else {
                super.setVisibility(View.VISIBLE);
            }            
        }
        else {
            mVisibleWhileLoading = false;
            super.setVisibility(visibility);
        }
    }

    public static int VISIBLE_WHILE_LOADING = 108;

    /**
     * In loading-visibility mode, visibility follows the loaded state. The outer super call skips
     * this class's override, which would treat GONE as leaving the mode.
     */
    protected void setIsLoaded(boolean isLoaded) {
        if (mVisibleWhileLoading) {
            if (isLoaded) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    SpinnerURLImageView.super.setVisibility(View.GONE);
                    }
                });
            }
            else {
                post(new Runnable() {
                    @Override
                    public void run() {
                    SpinnerURLImageView.super.setVisibility(View.VISIBLE);
                    }
                });                
            }

        }
        mIsImageLoaded = isLoaded;
    }

    /**
     * Decodes the resource on the calling thread. The loaded flag and onLoaded, with the decoded
     * width and height, come only when decoding returns a bitmap. A failed decode brings back the
     * background without calling onLoadFailed.
     */
    public synchronized void setResourceBitmap(Context context, int resourceId) {
        stopAnimation();

        if (context == null) {
            return;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (bitmap != null) {
            setIsLoaded(true);
        }

        // Any cached bitmap is released, because the resource bitmap is not tracked by the cache.
        if (mCachedBitmap != null) {
            mCachedBitmap.removeUsage();
            mCachedBitmap = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
            
            if (bitmap == null) {
                setImageBitmap(null);
                setBackgroundDrawable(mBackgroundDrawable);
            }
            else {
                setBackgroundDrawable(null);
                setImageBitmap(bitmap);
            }
            
            }
        });


        if (bitmap != null && mLoadListener != null && context != null) {
            mLoadListener.onLoaded(options.outWidth, options.outHeight);
        }
    }

    @Override
    public synchronized void setUrlBitmap(String uriPath, final CachedBitmap bmDrawable) {
        // A null bitmap leaves the spinner running and the loaded state unchanged.
        if (bmDrawable != null) {
            stopAnimation();
            setIsLoaded(true);
        }

        super.setUrlBitmap(uriPath, bmDrawable);
        // Dimensions are in bitmap pixels; a 640x480 bitmap reports onLoaded(640, 480).
        if (bmDrawable != null && bmDrawable.getBitmap() != null && mLoadListener != null) {
            mLoadListener.onLoaded(bmDrawable.getBitmap().getWidth(), bmDrawable.getBitmap().getHeight());
        }
    }
}
