/*
 * Wheel adapter over a fixed array: the array length is the item count, and each element gives its
 * text.
 */
package com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget;

import android.content.Context;

/**
 * One item per array element, shown by its toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T[] _items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		_items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = _items[index];
		// CharSequence elements are passed as they are, so styled text keeps its spans; a null
		// element shows as empty text.
		if (item instanceof CharSequence) {
			return (CharSequence) item;
		}
		return item != null ? item.toString() : "";
	}

	@Override
	public int getItemsCount() {
		return _items.length;
	}
}
