/*
 * Turns horizontal flings into navigation. On the Bible screen a fast swipe moves between
 * chapters, and on other screens a slower swipe opens or closes the nav menu, reading the current
 * view tag and nav state from the shared application.
 */
package com.selriro.sfchurchapp_98dc026edb740227.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

public class SFGestureListener extends GestureDetector.SimpleOnGestureListener {

	SFApplication mApplication = SFApplication.getInstance();

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		/** Swipe changes the chapter in the Bible view, otherwise opens or closes the nav */
		if (mApplication.currentViewTag.equals("bible")) {
			// Positive velocityX is a left-to-right swipe: over 5000 px/s goes to the previous
			// chapter and under -5000 to the next. The cast assumes the current activity is an
			// SFBibleActivity whenever the tag is bible.
			if (velocityX > 5000) {
				SFBibleActivity sfBibleActivity = (SFBibleActivity) mApplication.getCurrentActivity();
				sfBibleActivity.previousChapter();
				return true;
			} else if (velocityX < -5000) {
				SFBibleActivity sfBibleActivity = (SFBibleActivity) mApplication.getCurrentActivity();
				sfBibleActivity.nextChapter();
				return true;
			}
			return false;
		}
		// Example: velocityX 4500 with the menu closed opens it, -4500 with it open closes it, and
		// 3000 either way does nothing.
		if (velocityX > 4000 && !mApplication.isNavOpen) {
			SFSharedUIMethods.openMenu();
			return true;
		} else if (velocityX < -4000 && mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
			return true;
		}
		return false;
	}
}
