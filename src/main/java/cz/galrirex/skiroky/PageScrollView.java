/*
 * Turns a ScrollView into a two-page pager whose pages are each one screen tall. onScrollChanged
 * keeps page in step with the scroll offset while the content moves. onTouchEvent records where a
 * drag starts and, on release, either flips the page after a quick swipe or snaps back, always
 * through setPage. setPage smooth-scrolls to the page and spins arrowIndicator whenever the page
 * changes between 0 and 1. screenH is read lazily from MainActivity.displayLongerSide the first
 * time either method runs.
 */
package cz.galrirex.skiroky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;

public class PageScrollView extends ScrollView {

	private int page =0; // current page
	private int oldPage = 0;
	private int screenH = 0; // screen height
	/**
	 * The value -1 means no drag is in progress; the start point is taken on the first
	 * ACTION_MOVE, not on ACTION_DOWN.
	 */
	private float downX = -1, downY = -1; // coordinates where the drag started
	public ImageView arrowIndicator = null;

	public PageScrollView(Context context) {
		super(context);
	}
	
	public PageScrollView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public PageScrollView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (screenH == 0) {
			screenH = MainActivity.displayLongerSide;
		}
		// The page comes from the whole screens scrolled, and any offset of at least 42.5% of a
		// screen counts as page 1; with screenH 1000, t 300 gives page 0 and t 500 gives page 1.
		page = t / screenH;
		int offset = t - (page*screenH);
		if (offset >= (double) screenH * 0.85 / 2.0) {
			page = 1;
		}
	}
	
	public void setPage(int page) { 
		if (screenH == 0) {
			screenH = MainActivity.displayLongerSide;
		}
		smoothScrollTo(0, screenH * page);
		 
		// Only a change between 0 and 1 rotates the arrow, and setFillAfter keeps it turned
		// afterwards; a call for the same page only scrolls.
		if (oldPage == 0 && page == 1 && arrowIndicator != null) {
			// animate rotation of indicator 
			RotateAnimation rt = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rt.setInterpolator(new AccelerateDecelerateInterpolator());
			rt.setDuration(700);
			rt.setFillAfter(true);
			arrowIndicator.clearAnimation();
			arrowIndicator.startAnimation(rt);
		}
		else
		if (oldPage == 1 && page == 0 && arrowIndicator != null) {
			// animate rotation of indicator 
			RotateAnimation rt = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rt.setInterpolator(new AccelerateDecelerateInterpolator());
			rt.setDuration(700);
			rt.setFillAfter(true);
			arrowIndicator.clearAnimation();
			arrowIndicator.startAnimation(rt);
		}
		// This is updated after the animation is chosen, so the next call compares against this
		// page.
		oldPage = page;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Release events return true without reaching super, so ScrollView's own fling never runs
		// and setPage alone decides where the content stops.
		boolean result = true;

		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (downX == -1) {
					downX = event.getX();
					downY = event.getY();
				}
				result = super.onTouchEvent(event);
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				// A release with no move in between just snaps back to the current page.
				if (downX == -1) {
					setPage(page);
					break;
				}
	
				// The threshold is a tenth of the screen height, for example 100 px when screenH
				// is 1000; the time is counted from ACTION_DOWN.
				final int SWIPE_MIN_DISTANCE = screenH / 10;

				// Positive when the finger moved up.
				float deltaY = downY - event.getY();
				long timeDelta = event.getEventTime() - event.getDownTime();
				final long SWIPE_MAX_TIME = 300; 
				// A swipe up faster than 300 ms moves page 0 to page 1, and a swipe down that fast
				// moves page 1 to page 0; slower or shorter drags snap back to the page found by
				// onScrollChanged.
				if (Math.abs(deltaY) > SWIPE_MIN_DISTANCE) {
					if (deltaY < 0) {
						if (page == 1 && timeDelta < SWIPE_MAX_TIME) {
							setPage(page - 1);
						}
						else {
							setPage(page);
						}
						downX = -1;
						break;
					}
					if (deltaY > 0) {
						if (page == 0 && timeDelta < SWIPE_MAX_TIME) {
							setPage(page + 1);
						}
						else {
							setPage(page);
						}
						downX = -1;
						break;
					}
				} else {
					setPage(page);
				}
				downX = -1;
				break;

			default:
				result = super.onTouchEvent(event);
		}
		return result;
	}
}
