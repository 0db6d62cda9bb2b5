/*
 * A ListView with a text header and footer that turns a long vertical drag from either end into a
 * refresh request. dispatchTouchEvent records on touch-down whether the list sat at its top or
 * bottom and updates the labels while the finger moves. On release it calls refresh, which sets
 * refreshing and notifies the listener. onRefreshComplete clears that state and restores the
 * labels.
 */
package com.norravia.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that can be pulled. A drag that starts with the list at its top and ends more than
 * 50dp lower calls onRefresh(0x1); one that starts at its bottom and ends more than 50dp higher
 * calls onRefresh(0x2). The list then shows the refreshing state until onRefreshComplete().
 */
public abstract class PullToRefreshBase extends ListView {

	public interface OnRefreshListener {
		void onRefresh(int mode);
	}

	private final TextView header;
	private final TextView footer;
	private final float threshold;
	private OnRefreshListener listener;
	private boolean refreshing;
	private boolean disableScrollingWhileRefreshing;
	private boolean fromTop;
	private boolean fromBottom;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 50dp in pixels. At density 2 it is 100px, so a release 120px below the touch-down point
		// counts as a pull.
		threshold = 50 * getResources().getDisplayMetrics().density;
		header = label(context);
		footer = label(context);
		addHeaderView(header);
		addFooterView(footer);
		onRefreshComplete();
	}

	private static TextView label(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, 8, 0, 8);
		label.setTextSize(12);
		return label;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setDisableScrollingWhileRefreshing(boolean disable) {
		disableScrollingWhileRefreshing = disable;
	}

	public ListView getRefreshableView() {
		return this;
	}

	/** Shows the refreshing state; the listener is not called. */
	public void setRefreshing() {
		refreshing = true;
		header.setText("正在刷新...");
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText("下拉刷新");
		footer.setText("上拉刷新");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While refreshing with this option on, every touch is swallowed, so the list neither
		// scrolls nor starts another pull.
		if (refreshing && disableScrollingWhileRefreshing) {
			return true;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		// Computed before ACTION_DOWN resets downY, so only the move and up events use this value.
		float dy = ev.getY() - downY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			fromTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
			// getCount includes the header and footer rows, so the footer must be the last visible
			// row. A list with no child views counts as being at both ends.
			fromBottom = getChildCount() == 0 || (getLastVisiblePosition() == getCount() - 1
					&& getChildAt(getChildCount() - 1).getBottom() <= getHeight());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing) {
				header.setText(fromTop && dy > threshold ? "松开刷新" : "下拉刷新");
				footer.setText(fromBottom && -dy > threshold ? "松开刷新" : "上拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (refreshing) {
				break;
			}
			if (fromTop && dy > threshold) {
				refresh(header, 0x1);
			} else if (fromBottom && -dy > threshold) {
				refresh(footer, 0x2);
			} else {
				onRefreshComplete();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (!refreshing) {
				onRefreshComplete();
			}
			break;
		}
		return handled;
	}

	/**
	 * The listener must be set before the first pull. The list stays in the refreshing state until
	 * the owner calls onRefreshComplete.
	 */
	private void refresh(TextView label, int mode) {
		refreshing = true;
		label.setText("正在刷新...");
		listener.onRefresh(mode);
	}
}
