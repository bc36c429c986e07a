/*
 * Keeps a running zoom scale, clamped between a minimum and maximum, and the focus of the latest
 * scale event, fed by ScaleGestureDetector callbacks. onScaleBegin records only the focus, each
 * onScale multiplies the scale by the detector's factor and then calls the onScaleUpdated hook;
 * subclasses override the empty hooks and isScaleEnabled.
 */
package atws.shared.ui;

import android.view.ScaleGestureDetector;

/**
 * Calculates scale factor of scale changes.
 */
public class ZoomGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    
    private final float maxScale;
    private final float minScale;
    
    private float currentScale = 1f;
    private float focusX = -1;
    private float focusY = -1;
    
	public ZoomGestureListener(float minScale, float maxScale) {
		this.minScale = minScale;
		this.maxScale = maxScale;
	}
    
    public float getCurrentScale() {
    	return currentScale;
    }
    
    public float getFocusX() {
    	return focusX;
    }
    
    public float getFocusY() {
    	return focusY;
    }
    
    public void onScaleStarted() {}
    
    public void onScaleUpdated() {}
    
    public void onScaleFinished() {}
    
    protected boolean isScaleEnabled() {
    	return true;
    }
	
	public void reset() {
        currentScale = 1f;
        focusX = -1;
        focusY = -1;
	}

	@Override
	public boolean onScale(ScaleGestureDetector scaleGesture) {
		if (isScaleEnabled()) {
			updateScale(scaleGesture, true);
			onScaleUpdated();
		}
		// Returning true even when disabled makes the detector count each factor as consumed, so a
		// disabled stretch is not applied later.
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector scaleGesture) {
		// Returning false makes the detector skip the rest of this gesture.
		boolean begin = isScaleEnabled();
		if (begin) {
			updateScale(scaleGesture, false);
			onScaleStarted();
		}
		return begin;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector scaleGesture) {
		if (isScaleEnabled()) {
			onScaleFinished();
		}
	}

	/**
	 * Updates current scale and current focus. 
	 */
	private void updateScale(ScaleGestureDetector scaleGesture, boolean update) {
	    //1. Calculate scale, limited to the min and max scale.
	    {
			if (update) {
				currentScale *= scaleGesture.getScaleFactor();
				// E.g. scale 2 with factor 1.5 and max 2.5 gives 3, clamped to 2.5; a later factor
				// 0.5 then gives 1.25.
				currentScale = Math.max(minScale, Math.min(currentScale, maxScale));
			}
	    }
	    //2. Store the current focus point of the gesture.
	    {
	        focusX = scaleGesture.getFocusX();
	        focusY = scaleGesture.getFocusY();
	    }
	}

	/**
	 * Sets the current scale and focus.
	 */
	public void setState(float scale, float focusX, float focusY) {
		// Not clamped here; an out-of-range value stays until the next onScale.
		currentScale = scale;
		this.focusX = focusX;
		this.focusY = focusY;
	}
}
