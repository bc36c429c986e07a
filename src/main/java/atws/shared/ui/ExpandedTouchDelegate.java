package atws.shared.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

public class ExpandedTouchDelegate extends TouchDelegate {
	
	private boolean pressedInside = false;
	
	// Slop is the radius in pixels within the touch can initiate a push. Uses ViewConfiguration
	private int touchSlop;

	// Bounds is the bounds used to receive hits within the view
	private Rect bounds;

	// Slop-inflated bounds is the bounds used to track hits after the initial down.
	// Once an initial down is registered within bounds, it tracks the finger outside of bounds,
	// but still within the slop region.
	private Rect slopBounds;
	private View  delegateView;

	public ExpandedTouchDelegate(Rect bounds, View view) {
		super(bounds, view);
		this.bounds = bounds;
		this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

		slopBounds = new Rect(bounds);
		// A negative inset grows the rectangle by touchSlop on every side, so a drag that drifts a
		// little outside still counts.
		slopBounds.inset(-touchSlop, -touchSlop);
		delegateView = view;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean hit = true;
		boolean sendToDelegate = false;

		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// A gesture is tracked only when the down lands inside the plain bounds; all later
			// events depend on pressedInside.
			if (bounds.contains(x, y)) {
				pressedInside = true;
				sendToDelegate = true;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			sendToDelegate = pressedInside;
			pressedInside = false;
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE: {
			sendToDelegate = pressedInside;
			// Leaving the slop bounds turns the event into a miss, so the delegate sees the
			// pointer outside itself and cancels its pressed state.
			if (sendToDelegate && !slopBounds.contains(x, y)) {
				hit = false;
			}
			break;
		}
		}
		if (sendToDelegate) {
			View myView = delegateView;
			if (hit) {
				//when touch receives maximum to the right part of the view
				//send event to a view without -touchSlop in x dimension
				event.setLocation(myView.getWidth() * 0.99f, myView.getHeight() / 2);
			} else {
				// This point is outside every view bound, so the delegate treats the touch as
				// having left it.
				event.setLocation(-(touchSlop * 2), -(touchSlop * 2));
			}
			return myView.dispatchTouchEvent(event);
		}
		return false;
	}

}
