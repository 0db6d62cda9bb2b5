package com.norravia.teacher.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The main screen's tab bar: items 0 班级 (class news), 1 宝贝 (baby news), 2 相册 (photos) and
 * 3 设置 (settings), each with a red dot for unread news. A tap selects the item and tells the
 * OnItemChangedListener.
 */
public class BottomBar extends LinearLayout {

	public interface OnItemChangedListener {
		void onItemChanged(int position);
	}

	private static final String[] LABELS = {"班级", "宝贝", "相册", "设置"};
	private final TextView[] items = new TextView[4];
	private final TextView[] dots = new TextView[4];
	private OnItemChangedListener listener;

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = getResources().getDisplayMetrics().density;
		for (int i = 0; i < 4; i++) {
			final int position = i;
			FrameLayout item = new FrameLayout(context);
			items[i] = new TextView(context);
			items[i].setText(LABELS[i]);
			items[i].setGravity(Gravity.CENTER);
			items[i].setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
			items[i].setTextColor(Color.GRAY);
			item.addView(items[i]);

			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(Color.RED);
			dots[i] = new TextView(context);
			dots[i].setBackgroundDrawable(dot);
			dots[i].setTextColor(Color.WHITE);
			dots[i].setTextSize(8);
			dots[i].setGravity(Gravity.CENTER);
			dots[i].setMinWidth((int) (10 * dp));
			dots[i].setMinHeight((int) (10 * dp));
			dots[i].setVisibility(GONE);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			lp.leftMargin = (int) (36 * dp);
			lp.topMargin = (int) (6 * dp);
			item.addView(dots[i], lp);

			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedState(position);
					listener.onItemChanged(position);
				}
			});
			addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnItemChangedListener(OnItemChangedListener listener) {
		this.listener = listener;
	}

	/** Shows the item at position as selected, the others as normal; the listener is not called. */
	public void setSelectedState(int position) {
		for (int i = 0; i < 4; i++) {
			items[i].setSelected(i == position);
			items[i].setTextColor(i == position ? Color.rgb(0xFF, 0x66, 0x00) : Color.GRAY);
		}
	}

	/** Shows the dot of an item, with count in it when count is above 0. */
	public void showIndicate(int position, int count) {
		dots[position].setText(count > 0 ? String.valueOf(count) : "");
		dots[position].setVisibility(VISIBLE);
	}

	public void hideIndicate(int position) {
		dots[position].setVisibility(GONE);
	}
}
