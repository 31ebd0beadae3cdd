/*
 * Supplies item views to the wheel: getItem checks the index against getItemsCount, reuses or
 * creates a view, finds its text view and fills it with the subclass's getItemText. Subclasses
 * provide only the count and the text.
 */
package com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the text wheel adapters: each item is inflated from the item resource, and its text view
 * gets getItemText(index). Without an item resource a plain TextView is made.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected Context context;
	private int _itemResourceId = 0;
	private int _itemTextResourceId = 0;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	public void setItemResource(int itemResourceId) {
		_itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		_itemTextResourceId = itemTextResourceId;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indexes give no view; WheelView asks only for indexes inside 0..count-1.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView;
		if (view == null) {
			if (_itemResourceId != 0) {
				view = LayoutInflater.from(context).inflate(_itemResourceId, parent, false);
			} else {
				view = new TextView(context);
			}
		}
		TextView text = null;
		// The text resource id wins over the view itself; if it is not found inside the view, the
		// view is returned with its text unset.
		if (_itemTextResourceId != 0) {
			text = (TextView) view.findViewById(_itemTextResourceId);
		} else if (view instanceof TextView) {
			text = (TextView) view;
		}
		if (text != null) {
			text.setText(getItemText(index));
		}
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// With no empty item, WheelView fills rows beyond the ends with an invisible copy of item
		// 0.
		return null;
	}

	// The wheel asks for its items again on every layout request, so no observers are kept.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
