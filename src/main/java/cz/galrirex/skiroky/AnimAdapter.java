/*
 * Every callback ignores its Animation and returns at once, so a subclass that overrides only
 * onAnimationEnd still satisfies the whole listener interface.
 */
package cz.galrirex.skiroky;

import android.view.animation.Animation;

/**
 * Animation listener with empty methods, so callers override only the ones they need.
 */
public class AnimAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
