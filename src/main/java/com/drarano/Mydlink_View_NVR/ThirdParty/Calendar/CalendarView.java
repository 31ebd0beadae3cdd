/*
 * Shows a screen with three sideways wheels for picking an hour (00–23), a minute (00–59) and an
 * interval from a fixed list. It also answers per-hour and per-minute highlight queries against a
 * bit array holding one bit per minute of the day. onCreate loads the layout before findViews
 * runs, so the wheels' findViewById lookups can resolve. onNewIntent moves month back to today
 * when the activity receives a new intent.
 */
package com.drarano.Mydlink_View_NVR.ThirdParty.Calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarano.Mydlink_View_NVR.BitArrayBufferEx;
import com.drarano.Mydlink_View_NVR.R;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.ArrayWheelAdapter;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.NumericWheelAdapter;
import com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget.WheelView;

import java.util.Calendar;

public class CalendarView extends Activity {

	public Calendar month;
	public CalendarAdapter adapter;
	/**
	 * Bit hour*60 + minute marks one minute of the day; both highlight checks below read it.
	 */
	BitArrayBufferEx _highlightArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendar);
		month = Calendar.getInstance();

		findViews();
		getActionBar().hide();
	}

	private void findViews() {
		WheelView wheel = (WheelView) findViewById(R.id.wheelViewHour);

		// Values 0 to 23 pass through "%02d", so 7 shows as "07"; the minute wheel does the same
		// for 0 to 59.
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
		numericWheelAdapter.setItemResource(R.layout.wheel_text_item);
		numericWheelAdapter.setItemTextResource(R.id.text);
		wheel.setViewAdapter(numericWheelAdapter);
		wheel.setCyclic(true);
		// A -90 degree rotation lays the wheel on its side; all three wheels share this rotation
		// and six visible items.
		wheel.setRotation(-90f);
		wheel.setVisibleItems(6);
		wheel.setPadding(25, 5, 25, 5);

		WheelView wheelMinute = (WheelView) findViewById(R.id.wheelViewMinute);

		NumericWheelAdapter numericWheelAdapterMinute = new NumericWheelAdapter(this, 0, 59, "%02d");
		numericWheelAdapterMinute.setItemResource(R.layout.wheel_text_item);
		numericWheelAdapterMinute.setItemTextResource(R.id.text);
		wheelMinute.setViewAdapter(numericWheelAdapterMinute);
		wheelMinute.setCyclic(true);
		wheelMinute.setRotation(-90f);
		wheelMinute.setVisibleItems(6);

		WheelView wheelInterval = (WheelView) findViewById(R.id.wheelViewInterval);

		ArrayWheelAdapter<String> arrayWheelAdapterInterval = new ArrayWheelAdapter<String>(this,
				new String[] { "01", "05", "10", "15", "30", "60" });
		arrayWheelAdapterInterval.setItemResource(R.layout.wheel_text_item);
		arrayWheelAdapterInterval.setItemTextResource(R.id.text);
		wheelInterval.setViewAdapter(arrayWheelAdapterInterval);
		wheelInterval.setCyclic(true);
		wheelInterval.setRotation(-90f);
		wheelInterval.setVisibleItems(6);
	}

	private void initWheel(int id, String[] wheelMenu) {
		WheelView wheel = (WheelView) findViewById(id);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(this, wheelMenu));
		wheel.setVisibleItems(5);
		wheel.setCurrentItem(0);
	}

	/**
	 * Scans bits idx*60 up to idx*60+59 and stops at the first set one; for idx 2 that is bits 120
	 * to 179.
	 */
	public boolean checkHourHighlightAtIdx(int idx) {
		int dts = idx * 60;
		int dte = dts + 60;
		for (int i = dts; i < dte; i++) {
			if (_highlightArray.isBitSet(i)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkMinuteHighlightAtIdx(int hourIdx, int minuteIdx) {
		// Hour 2, minute 5 maps to bit 2*60+5 = 125, inside the range the hour check scans for
		// hour 2.
		int bitIdx = (hourIdx * 60) + minuteIdx;
		return _highlightArray.isBitSet(bitIdx);
	}

	public void refreshCalendar() {
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only year, month and day come from the current time; the other fields of month keep
		// their earlier values.
		this.month.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar
				.getInstance().get(Calendar.DAY_OF_MONTH));
	}

}
