/*
 * Wraps the platform number picker in range, value and listener methods with other names.
 * setOnChangeListener adapts the local listener type to the platform one and passes this subclass
 * as the picker; a null listener removes any listener.
 */
package com.norvoria.MyFishing.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 数字选择器: android.widget.NumberPicker with the setRange/setCurrent/OnChangedListener calls
 * the weight dialog uses.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRange(int start, int end) {
		setMinValue(start);
		setMaxValue(end);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public void setOnChangeListener(final OnChangedListener listener) {
		if (listener == null) {
			setOnValueChangedListener(null);
			return;
		}
		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onChanged(NumberPicker.this, oldVal, newVal);
			}
		});
	}
}
