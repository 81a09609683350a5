package com.calladex.calladex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * One segment of a segmented control: a radio button in a RadioGroup.
 */
public class SegmentedControlButton extends RadioButton {

	public SegmentedControlButton(Context context) {
		super(context);
	}

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
