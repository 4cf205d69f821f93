package com.calbevo.lib.sonyericsson.zoom;

import java.util.Observable;

/**
 * Where a zoomable view looks: the zoom level (1 shows the whole content fitted into the view)
 * and the pan, the point of the content at the middle of the view as fractions of the content's
 * width and height (0.5, 0.5 is the content's centre). Observers hear of a change once
 * notifyObservers() is called after the setters.
 */
public class ZoomState extends Observable {
	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	/**
	 * How many view widths the content's width spans. At zoom 1 content relatively wider than the
	 * view fills the width (1), narrower content less (its aspect quotient).
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/**
	 * How many view heights the content's height spans.
	 */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}
}
