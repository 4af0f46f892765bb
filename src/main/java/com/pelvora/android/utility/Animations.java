/*
 * Slides a view up by its own height over 300 ms and hides it.
 */
package com.pelvora.android.utility;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

// Slides an area of a page out of sight
public class Animations {

	public void slideUp(final View view, final Context context) {
		final Animation up = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		up.setDuration(300);
		view.startAnimation(up);
		// The visibility changes at once, without waiting for the animation to end.
		view.setVisibility(View.GONE);
	}
}
