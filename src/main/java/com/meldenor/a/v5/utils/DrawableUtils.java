package com.meldenor.a.v5.utils;

import com.meldenor.a.viewer.R;

public class DrawableUtils {

	private static final int[] STARS = { R.drawable.star10, R.drawable.star15, R.drawable.star20, R.drawable.star25,
			R.drawable.star30, R.drawable.star35, R.drawable.star40, R.drawable.star45, R.drawable.star50 };

	/* the star drawable of a rating rounded to half a star (1 to 5), -1 when there is no rating */
	public static int getRatingBackgroundResource(double rate) {
		if (rate <= 0) return -1;
		return STARS[Math.max(0, Math.min(8, (int) Math.round(rate * 2) - 2))];
	}
}
