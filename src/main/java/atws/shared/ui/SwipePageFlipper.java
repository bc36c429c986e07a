/*
 * Drives a ViewFlipper found in an activity, turning horizontal flings on its pages and released
 * left or right D-pad keys into slide-animated page changes. Pages added with addPage get this
 * object as touch listener, which feeds a GestureDetector whose fling callback reaches handleFling
 * and then showNext2 or showPrevious2. Each animated change sets inAnimation, which blocks further
 * animated changes until both slides end and a delayed task calls onAnimationsFinished. Around
 * each change the listener gets onNext before the displayed child changes and onPrevious after it,
 * in either direction.
 */
package atws.shared.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Controls the pages of a view flipper: swipe and key navigation, displayed page changes
 * and flip animation.
 */
public class SwipePageFlipper implements View.OnTouchListener, View.OnKeyListener {
	private final ViewFlipper flipper;
	private final Animation slideRightIn;
	private final Animation slideRightOut;
	private final Animation slideLeftIn;
	private final Animation slideLeftOut;
	private final GestureDetector gestureDetector;
	/**
	 * Set before an animated change and cleared by the delayed task in onAnimationPartDone, or by
	 * goToPageQuietly when no animation is used.
	 */
	private boolean inAnimation;
	private final SwipePageFlipper.PageChangeListener pageListener;

	public View getCurrentView() {
		return flipper.getCurrentView();
	}

	public boolean hasNext() {
		return flipper.getDisplayedChild() != flipper.getChildCount() - 1;
	}

	public boolean hasPrevious() {
		return flipper.getDisplayedChild() != 0;
	}

	public Rect getBounds() {
		return new Rect(0, 0, flipper.getWidth(), flipper.getHeight());
	}

	public boolean isAnimating() {
		return inAnimation;
	}

	public interface PageChangeListener {
		public void onAnimationsFinished();

		public void onNext();

		public void onPrevious();
	}

	public SwipePageFlipper(Activity activity, int flipperResourceId, PageChangeListener pageListener) {
		flipper = (ViewFlipper) activity.findViewById(flipperResourceId);
		slideLeftIn = AnimationUtils.loadAnimation(activity, AppResources.AnimRes.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(activity, AppResources.AnimRes.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(activity, AppResources.AnimRes.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(activity, AppResources.AnimRes.slide_right_out);
		gestureDetector = new GestureDetector(new SwipeGestureListener());
		this.pageListener = pageListener;
	}

	/**
	 * Minimum horizontal fling distance, in pixels, needed to flip the page.
	 */
	private final static int swipeMinDistance = ResourceLookup.getDimensionPixels(AppResources.DimenRes.swipe_min_distance);

	/**
	 * Minimum fling velocity needed to flip the page.
	 */
	private final static int swipeMinVelocity = ResourceLookup.getDimensionPixels(AppResources.DimenRes.swipe_min_velocity);

	/**
	 * Flips pages on horizontal fling gestures.
	 */
	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean eventHandled = false;
			// Start minus end, so a finger moving left gives a positive deltaX, which handleFling
			// maps to the next page; any exception is logged and the fling reported unhandled.
			try {
				float deltaX = e1.getRawX() - e2.getRawX();
				float deltaY = e1.getRawY() - e2.getRawY();
				eventHandled = handleFling(deltaX, deltaY, velocityX);
			} catch (Exception e) {
				LogUtils.logException(e);
			}
			return eventHandled;
		}
	}

	public ArrayList<View> getAllViews() {
		ArrayList<View> res = new ArrayList<View>();
		for (int i = 0; i < flipper.getChildCount(); i++) {
			res.add(flipper.getChildAt(i));
		}
		return res; 
	}
	
	public void removeAllPages() {
		flipper.removeAllViews();
	}
	
	public int getPageCount() {
		return flipper.getChildCount();
	}
	
	public View getPage(int index) {
		return flipper.getChildAt(index);
	}

	public void addPage(View page) {
		flipper.addView(page);
		// Without this listener touches on the page never reach the gesture detector, so the page
		// could not be swiped.
		page.setOnTouchListener(this);
	}
	
	public int getCurrentPage() {
		return flipper.getDisplayedChild();
	}

	public boolean handleTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return handleTouchEvent(event);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key release acts. A left or right release is reported handled even when no page
		// change happens.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				showNext2();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				showPrevious2();
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the next page with a slide animation, unless an animation is already running.
	 */
	public void showNext2() {
		if (!isAnimating() && hasNext()) {
			this.startAnimation(true, false);
			notifyListener(true);
			LogUtils.logRecord("showNext() inAnimation => true");
			// Set before showNext so a second call during the slide fails the guard above.
			inAnimation = true;
			flipper.showNext();
			notifyListener(false);
		}
	}

	public void showPrevious2() {
		if (!isAnimating() && hasPrevious()) {
			this.startAnimation(false, false);
			notifyListener(true);
			LogUtils.logRecord("showPrevious() inAnimation => true");
			inAnimation = true;
			flipper.showPrevious();
			notifyListener(false);
		}
	}

	/**
	 * Shows the page at once, without animation or notification; an index of no page (-1 from a
	 * failed lookup) leaves the current page.
	 */
	public void showPage(int pageIndex) {
		// Jumping this way sets inAnimation to false even if a slide is still running.
		if (pageIndex >= 0 && pageIndex < getPageCount()) {
			goToPageQuietly(pageIndex, true);
		}
	}

	/**
	 * Goes to the given page with animation, unless an animation is already running.
	 */
	public void goToPage(int pageIndex) {
		if (!isAnimating()) {
			this.goToPageQuietly(pageIndex, false);
		}
	}

	/**
	 * Sets the displayed page directly. When suppressNotification is true no animation is used
	 * and the listener is not notified.
	 */
	public void goToPageQuietly(int pageIndex, boolean suppressNotification) {
		// True only when startAnimation below attaches end listeners; otherwise nothing would
		// clear it and every later animated change would be blocked.
		this.inAnimation = !suppressNotification && flipper.getDisplayedChild() != pageIndex;
		// A higher index slides like showNext2, a lower one like showPrevious2; e.g. from page 1
		// to 3 forward is true, while the same page passes null and clears the animations.
		this.startAnimation(pageIndex == getCurrentPage() ? null : pageIndex > getCurrentPage(), suppressNotification);
		
		if (!suppressNotification) {
			notifyListener(true);
		}
		LogUtils.logRecord("gotoPage(suppressNotification=" + suppressNotification + ") pageIndex=" + pageIndex + "; displayedChild=" + flipper.getDisplayedChild() + "  inAnimation => " + inAnimation);
		
		flipper.setDisplayedChild(pageIndex);
		if (!suppressNotification) {
			notifyListener(false);
		}
	}
	
	/**
	 * @param forward chooses the sliding animation direction, null when the same page is displayed.
	 * @param notifySame when true the flipper animations are cleared
	 */
	private void startAnimation(Boolean forward, boolean notifySame) {
		boolean clearAnimations = notifySame || forward == null;
		// This local shadows the inAnimation field, so in the listeners below it is the animation
		// object; the field is reset in onAnimationPartDone.
		final Animation inAnimation = clearAnimations ? null : (forward ? slideLeftIn : slideRightIn);
		flipper.setInAnimation(inAnimation);
		final Animation outAnimation = clearAnimations ? null : (forward ? slideLeftOut : slideRightOut);
		flipper.setOutAnimation(outAnimation);
		if (!clearAnimations) {
			// A fresh counter per change, one count for each of the in and out parts.
			final AtomicInteger counter = new AtomicInteger(2);
			inAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The Animation objects are reused on every change, so the listener is removed
					// once it has fired.
					inAnimation.setAnimationListener(null);
					onAnimationPartDone(counter);
				}
			});
			outAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					outAnimation.setAnimationListener(null);
					onAnimationPartDone(counter);
				}
			});
		}
	}

	protected void onAnimationPartDone(final AtomicInteger counter) {
		// Only the second end callback reaches zero; the task runs on the flipper's message queue.
		if (counter.decrementAndGet() == 0) {
			// both animations ended: finish after a 20 millisecond delay
			flipper.postDelayed(new Runnable() {
				@Override
				public void run() {
					inAnimation = false;
					notifyListener(null);
				}
			}, 20);
		}
	}

	private void notifyListener(Boolean forward) {
		if (pageListener != null) {
			if (forward == null) {
				pageListener.onAnimationsFinished();
			} else if (forward) {
				pageListener.onNext();
			} else {
				pageListener.onPrevious();
			}
		}
	}

	/**
	 * Needs speed above swipeMinVelocity and horizontal travel over twice the vertical; e.g. x
	 * from 500 to 200 with 50 pixels vertical drift gives deltaX 300 against a limit of 100,
	 * flipping forward if 300 also exceeds swipeMinDistance. Returns true even if the show call
	 * then does nothing.
	 */
	private boolean handleFling(float deltaX, float referenceDistance, float velocity) {
		boolean eventHandled = true;

		// we make x gesture least size twice as long as y gesture
		if (Math.abs(velocity) > swipeMinVelocity && Math.abs(deltaX) > Math.abs(referenceDistance) * 2f) {
			if (deltaX > swipeMinDistance) {
				showNext2();
			} else if (-deltaX > swipeMinDistance) {
				showPrevious2();
			} else {
				eventHandled = false;
			}
		} else {
			eventHandled = false;
		}
		return eventHandled;
	}
}
