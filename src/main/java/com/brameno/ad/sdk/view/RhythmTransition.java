package com.brameno.ad.sdk.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Transition animations.
 */
public final class RhythmTransition {
	/**
	 * Transition type and utils to retrieve Animations for a transition.
	 * 
	 */
	public static final class Transition {
		/** No animation. */
		public static final int none = 2;
		/** System default. */
		public static final int system = 1;
		/** Slide up. */
		public static final int slideUp = 3;
		/** Slide down. */
		public static final int slideDown = 4;
		/** Slide left. */
		public static final int slideLeft = 5;
		/** Slide right. */
		public static final int slideRight = 6;
		/** Fade in or out. */
		public static final int fade = 7;

		/**
		 * Holds the same numbers as the constants; values() hands out a copy so callers cannot
		 * change this array.
		 */
		private static final int[] VALUES = new int[] { system, none, slideUp,
				slideDown, slideLeft, slideRight, fade };

		/**
		 * Returns all transition types.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		/**
		 * Returns the Animation for the transition type <code>type</code>. If
		 * {@link #none} or {@link #system} then null is returned.
		 * 
		 * @param type
		 *            Transition type.
		 * @return Animation for type <code>type</code>.
		 */
		public static Animation getEntryAnimation(final int type) {
			// none, system and any unknown type fall to default and return null, so callers must
			// handle a null animation.
			Animation animation = null;

			switch (type) {
			case slideUp:
				// Starts one full own height below and ends in place.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
						0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case slideDown:
				// Starts one full own height above and ends in place.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
						0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case slideLeft:
				// Starts one full own width to the right and moves in to place.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
						1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case slideRight:
				// Starts one full own width to the left and moves in to place.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
						-1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case fade:
				animation = new AlphaAnimation(0.0f, 1.0f);
				break;
			default:
				break;
			}

			return animation;
		}

		/**
		 * Returns the Animation for the transition type <code>type</code>. If
		 * {@link #none} or {@link #system} then null is returned.
		 * 
		 * @param type
		 *            Transition type.
		 * @return Animation for type <code>type</code>.
		 */
		public static Animation getExitAnimation(final int type) {
			// Mirrors getEntryAnimation: each exit leaves in the direction its entry arrived from,
			// and unknown types return null.
			Animation animation = null;

			switch (type) {
			case slideUp:
				// Moves from in place to one full height above.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
						0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
				break;
			case slideDown:
				// Moves from in place to one full height below.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
						0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
				break;
			case slideLeft:
				// Moves from in place to one full width to the left.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
						0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case slideRight:
				// Moves from in place to one full width to the right.
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
						0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				break;
			case fade:
				animation = new AlphaAnimation(1.0f, 0.0f);
				break;
			default:
				break;
			}

			return animation;
		}
	}
}
