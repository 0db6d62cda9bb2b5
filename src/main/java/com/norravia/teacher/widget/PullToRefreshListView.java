package com.norravia.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh list that layouts use; see PullToRefreshBase.
 */
public class PullToRefreshListView extends PullToRefreshBase {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
