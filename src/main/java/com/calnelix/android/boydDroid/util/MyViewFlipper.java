/*
 * A ViewFlipper with only the context-and-attributes constructor, the one layout inflation calls,
 * so a layout can name it in XML.
 */
package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that the slot locations layout inflates.
 */
public class MyViewFlipper extends ViewFlipper {

	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
