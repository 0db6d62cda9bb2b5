/*
 * Binds a list of health-record maps to rows of the health item layout, one row per map, reusing
 * each row's views through a holder kept in the row tag. getView fills the name, time and content
 * text, loads the avatar through the shared AQuery, and wires a reply button that opens
 * BabyHealthReplyActivity with the record's id and text. The list is held by reference, so changes
 * the owner makes to it appear once the list view redraws.
 */
package com.norravia.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norravia.teacher.R;
import com.norravia.teacher.activity.BabyHealthReplyActivity;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.NoahApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class BabyHealthAdapter extends BaseAdapter {
	private LayoutInflater inflater;// 装载器
	public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();// 数据集
	public Activity parentActivity = null;// 父级窗体
	public AQuery listAq = null;// 本级&父级AQuery对象
	// 应用
	private NoahApplication application;

	/**
	 * 构造函数
	 */
	public BabyHealthAdapter(Context contex,
			ArrayList<HashMap<String, Object>> list, AQuery listAq) {
		inflater = LayoutInflater.from(contex);
		// The context is cast to Activity because the reply click starts an activity from it; a
		// non-Activity context throws ClassCastException here.
		this.parentActivity = (Activity) contex;
		this.list = list;
		this.listAq = listAq;
		application = (NoahApplication) contex.getApplicationContext();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		BabyHealthItemHolder holder = null;

		if (convertView == null) {
			holder = new BabyHealthItemHolder();
			// Inflation and the view lookups run only for a fresh row; a recycled row gets its
			// holder back from the tag, so this tag must stay a BabyHealthItemHolder.
			convertView = inflater.inflate(R.layout.activity_health_item, null);

			holder.babyAvatar = (ImageView) convertView
					.findViewById(R.id.baby_img);
			holder.babyName = (TextView) convertView
					.findViewById(R.id.baby_name);
			holder.healthTime = (TextView) convertView
					.findViewById(R.id.baby_health_date);
			holder.healthContent = (TextView) convertView
					.findViewById(R.id.baby_health_content);
			holder.btnReply = (Button) convertView.findViewById(R.id.btn_reply);

			convertView.setTag(holder);
		} else {
			holder = (BabyHealthItemHolder) convertView.getTag();
		}

		// Each key read here must map to a non-null value, since toString on a missing entry
		// throws NullPointerException.
		holder.bhtId = list.get(position).get("bhtId").toString();
		holder.babyName.setText(list.get(position).get("babyName").toString());
		holder.healthTime.setText(list.get(position).get("bhtTime").toString());
		holder.healthContent
				.setText(list.get(position).get("bhtInfo").toString());

		// recycle points the shared AQuery at this row; the image call skips the memory cache,
		// uses the file cache, keeps full size, shows image_missing on failure and uses a
		// height-to-width ratio of 1.0.
		AQuery aq = listAq.recycle(convertView);
		aq.id(holder.babyAvatar).image(
				AjaxUrlUtil.avatar + "/"
						+ list.get(position).get("babyAvatar").toString(),
				false, true, 0, R.drawable.image_missing, null, 0, 1.0f);

		// A new listener is set on every bind so a recycled button acts for the current row; it
		// reads the list at click time, so the extras come from whatever entry sits at this
		// position when pressed.
		holder.btnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(parentActivity, BabyHealthReplyActivity.class);
				i.putExtra("bhtId", list.get(position).get("bhtId").toString());
				i.putExtra("bhtInfo",
						list.get(position).get("bhtInfo").toString());
				parentActivity.startActivity(i);
			}
		});

		return convertView;
	}
}
