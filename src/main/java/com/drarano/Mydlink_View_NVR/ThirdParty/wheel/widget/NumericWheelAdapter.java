/*
 * Wheel adapter over a range of ints: the index is an offset from minValue, and the text comes
 * from the optional format pattern.
 */
package com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget;

import android.content.Context;

import java.util.Locale;

/**
 * Items minValue..maxValue, each shown through format (for example "%02d"), or plainly when format
 * is null.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int _minValue;
	private int _maxValue;
	private String _format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		_minValue = minValue;
		_maxValue = maxValue;
		_format = format;
	}

	@Override
	protected CharSequence getItemText(int index) {
		int value = _minValue + index;
		// Locale.US keeps Western digits whatever the device language; with minValue 0 and "%02d",
		// index 5 shows "05".
		return _format != null ? String.format(Locale.US, _format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		// The range is inclusive at both ends: 1..12 gives 12 items.
		return _maxValue - _minValue + 1;
	}
}
