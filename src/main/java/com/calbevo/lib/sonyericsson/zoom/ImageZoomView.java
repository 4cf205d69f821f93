package com.calbevo.lib.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.calbevo.lib.image.urlimage.URLImageView;

import java.util.Observable;
import java.util.Observer;

/**
 * URLImageView that draws its image as its ZoomState says: at zoom 1 the whole image fitted and
 * centred, larger zooms magnified about the pan point. It keeps the AspectQuotient of its image
 * and its own size up to date for the zoom control, and redraws when the state changes.
 */
public class ImageZoomView extends URLImageView implements Observer {
	private ZoomState mState;
	private final AspectQuotient mAspectQuotient = new AspectQuotient();

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateAspectQuotient();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectQuotient();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Drawable drawable = getDrawable();
		if (drawable == null || mState == null) {
			return;
		}
		final int contentWidth = drawable.getIntrinsicWidth();
		final int contentHeight = drawable.getIntrinsicHeight();
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		if (contentWidth <= 0 || contentHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}

		// Content pixels to view pixels; the pan point lands on the view's middle.
		final float scale = mState.getZoom() * Math.min((float) viewWidth / contentWidth, (float) viewHeight / contentHeight);
		canvas.save();
		canvas.translate(viewWidth / 2f - scale * mState.getPanX() * contentWidth,
				viewHeight / 2f - scale * mState.getPanY() * contentHeight);
		canvas.scale(scale, scale);
		drawable.setBounds(0, 0, contentWidth, contentHeight);
		drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	private void updateAspectQuotient() {
		// setImageDrawable also runs from ImageView's constructor, before the fields are set.
		final Drawable drawable = getDrawable();
		if (mAspectQuotient != null && drawable != null) {
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
	}
}
