/*
 * Builds the cell texts of one month for a grid adapter and paints each cell from them. The
 * constructor records the caller's current date as the selected day, moves the shared Calendar to
 * day 1 and fills the cells. refreshDays recomputes the blank lead cells and the day numbers from
 * that Calendar, and getView turns each cell text back into a day to test it against the
 * recorded-day bits, the items list and the selection. None of the setters except setSelectDay
 * tells the grid to redraw.
 */
package com.drarano.Mydlink_View_NVR.ThirdParty.Calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarano.Mydlink_View_NVR.BitArrayBufferEx;
import com.drarano.Mydlink_View_NVR.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Day cells of one month for a seven-column grid: blank cells up to the first weekday, then the
 * days 1..n in the `date` text. The month is the caller's Calendar itself, so the caller changes
 * months by changing it and calling refreshDays(). Recorded days (bit = day of month) show in red
 * bold; the selected day gets a blue background.
 */
public class CalendarAdapter extends BaseAdapter {

	private static final int SELECTED_BACKGROUND = 0xff3399ff;

	private Context _context;
	private Calendar _month;
	/**
	 * Starts empty so getCount is valid when setSelectDay notifies from the constructor, before
	 * refreshDays has filled the cells.
	 */
	private String[] _days = new String[0];
	private BitArrayBufferEx _dayEventStatus = null;
	private ArrayList<String> _items = new ArrayList<String>();
	private int _selectedYear, _selectedMonth, _selectedDay;

	public CalendarAdapter(Context context, Calendar monthCalendar) {
		_context = context;
		_month = monthCalendar;
		// The calendar's date starts as the selected day.
		setSelectDay(_month.get(Calendar.YEAR), _month.get(Calendar.MONTH), _month.get(Calendar.DAY_OF_MONTH));
		// Day 1, so that setting the month never rolls over from days 29-31.
		_month.set(Calendar.DAY_OF_MONTH, 1);
		// Like setDayEventStatus and setItems, this does not notify the grid, so a caller that
		// changes the month must call notifyDataSetChanged itself.
		refreshDays();
	}

	/**
	 * Recorded days of the shown month, one bit per day of month; null marks none.
	 */
	public void setDayEventStatus(BitArrayBufferEx days) {
		// The grid repaints only after the caller notifies it.
		_dayEventStatus = days;
	}

	/**
	 * Day numbers (as text) marked like recorded days.
	 */
	public void setItems(ArrayList<String> items) {
		_items = items != null ? items : new ArrayList<String>();
	}

	/**
	 * month is 0-based, as Calendar.MONTH.
	 */
	public void setSelectDay(int year, int month, int day) {
		_selectedYear = year;
		_selectedMonth = month;
		_selectedDay = day;
		// The selection is matched against the shown month in getView, so a day selected in
		// another month marks no cell.
		notifyDataSetChanged();
	}

	public void refreshDays() {
		Calendar first = (Calendar) _month.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int lastDay = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Counts the blank cells before day 1 as its weekday's distance from the first day of the
		// week. For example, a month starting on Wednesday (4) with Sunday (1) first gives (4 - 1
		// + 7) % 7 = 3 blanks; with Monday (2) first it gives 2.
		int padding = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;

		// Only the cells up to the last day exist, so the last grid row may be short: 3 blanks
		// plus 31 days make 34 cells.
		_days = new String[padding + lastDay];
		for (int i = 0; i < padding; i++) {
			_days[i] = "";
		}
		for (int day = 1; day <= lastDay; day++) {
			_days[padding + day - 1] = String.valueOf(day);
		}
	}

	@Override
	public int getCount() {
		return _days.length;
	}

	@Override
	public Object getItem(int position) {
		return _days[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// A fresh cell each time keeps the layout's own colours for unmarked days.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = LayoutInflater.from(_context).inflate(R.layout.calendar_item, parent, false);
		TextView date = (TextView) cell.findViewById(R.id.date);
		String text = _days[position];
		date.setText(text);
		// Blank lead cells carry no day, so they skip the parse below.
		if (text.length() == 0) {
			return cell;
		}

		int day = Integer.parseInt(text);
		if (isRecordedDay(day) || _items.contains(text)) {
			date.setTextColor(Color.RED);
			date.setTypeface(Typeface.DEFAULT_BOLD);
		}
		// The day number alone is not enough, since the same number occurs in every month.
		if (_selectedDay == day && _selectedYear == _month.get(Calendar.YEAR)
				&& _selectedMonth == _month.get(Calendar.MONTH)) {
			cell.setBackgroundColor(SELECTED_BACKGROUND);
		}
		return cell;
	}

	private boolean isRecordedDay(int day) {
		if (_dayEventStatus == null) {
			return false;
		}
		try {
			// The bit index is the day of month itself, so day 31 needs a buffer that reaches bit
			// 31.
			return _dayEventStatus.isBitSet(day);
		} catch (ArrayIndexOutOfBoundsException e) {
			// a buffer too short for this day
			return false;
		}
	}
}
