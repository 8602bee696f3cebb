/*
 * Compares the display's width in pixels with a dimension resource.
 */
package com.ElriBex.Seventeen;

import android.content.Context;

/**
 * The screen against the reference screen that a grid's default column count is made for.
 */
final class ScreenUtils
{
	private ScreenUtils() {}

	//  The reference screen's width in pixels
	static int getReferenceWidth(Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}

	//  Whether this screen is wider than the reference, so more columns fit
	static boolean shouldAdaptColumns(Context context)
	{
		// Strictly greater: a screen exactly the reference width keeps the default columns.
		return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
	}
}
