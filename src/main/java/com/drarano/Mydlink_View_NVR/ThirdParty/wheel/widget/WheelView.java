/*
 * Draws an adapter-fed list as a fixed window of rows around the current item. Any setter that
 * changes the adapter, the window size, cycling or the current item calls requestLayout, which
 * rebuilds the rows through buildItems unless _busy shows that the wheel is already rebuilding,
 * laying out or drawing. onLayout shifts all rows so that the current one sits in the middle, and
 * dispatchDraw frames it. onTouchEvent turns a drag or a tap into setCurrentItem calls, bracketed
 * by a single started/finished pair of listener calls per gesture.
 */
package com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: its children are the visible item views from the adapter, the current item in
 * the middle row. Every requestLayout asks the adapter for the item views again, which is how
 * callers recolour the items. Dragging moves the current item one step per row height; a tap makes
 * the touched row current. Both report onScrollingStarted/onScrollingFinished.
 */
public class WheelView extends LinearLayout {

	private WheelViewAdapter _adapter;
	private boolean _cyclic;
	/**
	 * The middle child, at index _visibleItems / 2, is the current item; with an even count such
	 * as 4 that is the third row.
	 */
	private int _visibleItems = 5;
	private int _currentItem;
	private List<OnWheelScrollListener> _scrollingListeners = new ArrayList<OnWheelScrollListener>();
	// True while the items are rebuilt, laid out or drawn; requestLayout then leaves them alone.
	private boolean _busy;
	/**
	 * Makes each gesture report onScrollingStarted and onScrollingFinished at most once.
	 */
	private boolean _scrolling;
	/**
	 * Stays true from the first move past the touch slop until the next down, so a drag never also
	 * counts as a tap.
	 */
	private boolean _moved;
	private float _lastY;
	private int _touchSlop;
	private Paint _framePaint;

	public WheelView(Context context) {
		super(context);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	private void initData(Context context) {
		setOrientation(VERTICAL);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		_framePaint = new Paint();
		_framePaint.setColor(0xff888888);
		_framePaint.setStrokeWidth(2);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		_adapter = viewAdapter;
		requestLayout();
	}

	public void setCyclic(boolean isCyclic) {
		_cyclic = isCyclic;
		requestLayout();
	}

	public void setVisibleItems(int count) {
		// At least one row, so getItemHeight never divides by zero.
		_visibleItems = Math.max(1, count);
		requestLayout();
	}

	public int getCurrentItem() {
		return _currentItem;
	}

	/**
	 * A cyclic wheel wraps the index around; otherwise it is clamped to the items.
	 */
	public void setCurrentItem(int index) {
		// With no items the index is stored unchanged, since there is nothing to clamp it to.
		int count = _adapter != null ? _adapter.getItemsCount() : 0;
		if (count > 0) {
			if (_cyclic) {
				// Wraps negative indexes too: with 12 items, -1 gives 11 and 13 gives 1.
				index = ((index % count) + count) % count;
			} else {
				// With 12 items, 15 gives 11 and -3 gives 0.
				index = Math.max(0, Math.min(count - 1, index));
			}
		}
		// An unchanged index skips the rebuild and the redraw.
		if (index != _currentItem) {
			_currentItem = index;
			requestLayout();
			invalidate();
		}
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		_scrollingListeners.add(listener);
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
		// Also called by the LinearLayout constructor, before the fields are set.
		if (!_busy && _adapter != null) {
			buildItems();
		}
	}

	private void buildItems() {
		// removeAllViews and addView call requestLayout themselves; the flag stops that from
		// starting a rebuild inside this one.
		_busy = true;
		try {
			removeAllViews();
			int count = _adapter.getItemsCount();
			// With current item 3 and 5 rows, the rows show items 1..5.
			int first = _currentItem - _visibleItems / 2;
			for (int i = 0; i < _visibleItems; i++) {
				addView(getItemView(first + i, count));
			}
		} finally {
			_busy = false;
		}
	}

	private View getItemView(int index, int count) {
		if (_cyclic && count > 0) {
			// In a cyclic wheel every row maps to a real item, so rows beyond the ends show items
			// from the other end.
			index = ((index % count) + count) % count;
		}
		View view;
		if (index >= 0 && index < count) {
			view = _adapter.getItem(index, null, this);
		} else {
			view = _adapter.getEmptyItem(null, this);
			if (view == null && count > 0) {
				// An invisible real item keeps the row height.
				view = _adapter.getItem(0, null, this);
				view.setVisibility(INVISIBLE);
			}
		}
		// Any row the adapter cannot fill still gets a View, so the child count always equals
		// _visibleItems.
		return view != null ? view : new View(getContext());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Rows keep their own height even when they do not all fit.
		int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View item = getChildAt(i);
			item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					getChildMeasureSpec(unspecified, 0, item.getLayoutParams().height));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_busy = true;
		try {
			super.onLayout(changed, l, t, r, b);
			// Centres the current row; rows that do not fit are cut at the edges.
			View current = getChildAt(_visibleItems / 2);
			if (current != null) {
				// Moves the middle of the current row to the middle of the wheel: height 300 with
				// the row at 160..220 gives 150 - 190 = -40.
				int shift = getHeight() / 2 - (current.getTop() + current.getBottom()) / 2;
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).offsetTopAndBottom(shift);
				}
			}
		} finally {
			_busy = false;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		_busy = true;
		try {
			super.dispatchDraw(canvas);
		} finally {
			_busy = false;
		}
		// Lines above and below the current row.
		View current = getChildAt(_visibleItems / 2);
		if (current != null) {
			// Drawn after the children so the lines lie on top of the item views.
			canvas.drawLine(0, current.getTop(), getWidth(), current.getTop(), _framePaint);
			canvas.drawLine(0, current.getBottom(), getWidth(), current.getBottom(), _framePaint);
		}
	}

	// The item views only display; the wheel takes every touch.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || _adapter == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_lastY = event.getY();
			_moved = false;
			if (getParent() != null) {
				// Stops scrolling parents from taking over the drag once it has begun here.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			float dy = event.getY() - _lastY;
			// Small movements below the touch slop are ignored until the first real move, so that
			// a shaky tap stays a tap.
			if (!_moved && Math.abs(dy) < _touchSlop) {
				break;
			}
			_moved = true;
			startScrolling();
			int step = getItemHeight();
			// Whole rows only, truncated toward zero: with rows of 60 and dy 130, the wheel moves
			// 2 items and _lastY advances 120, which carries the other 10 into the next move.
			int items = (int) (dy / step);
			if (items != 0) {
				// Dragging down brings the earlier items into view.
				setCurrentItem(_currentItem - items);
				_lastY += items * step;
			}
		}
			break;
		case MotionEvent.ACTION_UP:
			if (!_moved) {
				// Rows are counted from the top, so with current item 7, 5 rows and a tap on row
				// 4, item 7 - 2 + 4 = 9 becomes current. A non-cyclic wheel clamps a tap on a
				// padding row to the last or first item.
				int row = getRowAt(event.getY());
				// A tap between rows or outside them selects nothing and starts no scrolling, so
				// the finishScrolling call below does nothing.
				if (row >= 0) {
					startScrolling();
					setCurrentItem(_currentItem - _visibleItems / 2 + row);
				}
			}
			finishScrolling();
			break;
		case MotionEvent.ACTION_CANCEL:
			finishScrolling();
			break;
		}
		return true;
	}

	private int getItemHeight() {
		View item = getChildAt(0);
		int height = item != null ? item.getHeight() : 0;
		if (height <= 0) {
			// Before the first layout the rows have no height yet, so the wheel's height is split
			// evenly; the result is at least 1 so the drag division is safe.
			height = getHeight() / _visibleItems;
		}
		return Math.max(1, height);
	}

	private int getRowAt(float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View item = getChildAt(i);
			if (y >= item.getTop() && y < item.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	private void startScrolling() {
		if (!_scrolling) {
			_scrolling = true;
			for (OnWheelScrollListener listener : _scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (_scrolling) {
			_scrolling = false;
			for (OnWheelScrollListener listener : _scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}
}
