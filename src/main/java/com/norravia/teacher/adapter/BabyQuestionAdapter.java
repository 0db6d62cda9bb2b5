/*
 * Binds a list of parent-question maps to rows of the question item layout, reusing each row
 * through a holder kept in its tag. getView fills the avatar, name, time and question text, then
 * sets the reply button's label, background, enabled state and click action from the row's status
 * code. An enabled button opens BabyQuestionReplyActivity with the question id, question text and
 * any existing reply. Statuses 0, 2 and 3 allow opening the reply screen; 1 and 4 disable the
 * button.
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
import com.norravia.teacher.activity.BabyQuestionReplyActivity;
import com.norravia.teacher.common.AjaxUrlUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class BabyQuestionAdapter extends BaseAdapter {
	private LayoutInflater inflater;// 装载器
	public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();// 数据集
	public Activity parentActivity = null;// 父级窗体
	public AQuery listAq = null;// 本级&父级AQuery对象

	/**
	 * 构造函数
	 */
	public BabyQuestionAdapter(Context contex,
			ArrayList<HashMap<String, Object>> list, AQuery listAq) {
		inflater = LayoutInflater.from(contex);
		// The context must be an Activity, since replies are started from it; otherwise this cast
		// throws ClassCastException.
		this.parentActivity = (Activity) contex;
		this.list = list;
		this.listAq = listAq;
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
		BabyQuestionItemHolder holder = null;

		if (convertView == null) {
			holder = new BabyQuestionItemHolder();
			convertView = inflater.inflate(R.layout.activity_question_item,
					null);

			holder.babyAvatar = (ImageView) convertView
					.findViewById(R.id.baby_img);
			holder.babyName = (TextView) convertView
					.findViewById(R.id.baby_name);
			holder.askTime = (TextView) convertView
					.findViewById(R.id.baby_question_date);
			holder.askContent = (TextView) convertView
					.findViewById(R.id.baby_question_content);
			holder.btnReply = (Button) convertView.findViewById(R.id.btn_reply);

			convertView.setTag(holder);
		} else {
			holder = (BabyQuestionItemHolder) convertView.getTag();
		}

		// Every key read for this row, including "baContentReply" used on click, must map to a
		// non-null value, or toString throws NullPointerException.
		holder.baId = list.get(position).get("baId").toString();

		// recycle points the shared AQuery at this row; the avatar skips the memory cache, uses
		// the file cache, falls back to image_missing and keeps a 1.0 ratio.
		AQuery aq = listAq.recycle(convertView);
		aq.id(holder.babyAvatar).image(
				AjaxUrlUtil.avatar + "/"
						+ list.get(position).get("babyAvatar").toString(),
				false, true, 0, R.drawable.image_missing, null, 0, 1.0f);

		holder.babyName.setText(list.get(position).get("babyName").toString());
		holder.askTime
				.setText(list.get(position).get("baTimeAsk").toString());
		holder.askContent.setText(list.get(position).get("baContentAsk")
				.toString());

		// The status is compared as text; a value outside "0" to "4" sets nothing, so the button
		// keeps whatever state a recycled row last gave it.
		String status = list.get(position).get("baStatus").toString();

		// Status 0 gets the reply label and the normal button background, and is the only case
		// that uses that background.
		if (status.equals("0")) {
			holder.btnReply.setText("回复");
			holder.btnReply.setBackgroundResource(R.drawable.login_btn_selector);
			holder.btnReply.setEnabled(true);
			holder.btnReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(parentActivity, BabyQuestionReplyActivity.class);
					i.putExtra("baId", list.get(position).get("baId").toString());
					i.putExtra("askContent", list.get(position)
							.get("baContentAsk").toString());
					i.putExtra("replyContent", list.get(position)
							.get("baContentReply").toString());
					parentActivity.startActivity(i);
				}
			});
		} else if (status.equals("1")) {
			// Status 1 shows the reviewed label and is disabled, so any listener left from a
			// recycled row cannot fire.
			holder.btnReply.setText("已审核");
			holder.btnReply.setBackgroundResource(R.drawable.bg_transparent);
			holder.btnReply.setEnabled(false);
		} else if (status.equals("2")) {
			// Status 2 shows the awaiting-review label on a transparent background but stays
			// clickable, opening the reply screen with the current reply so it can be edited.
			holder.btnReply.setText("待审核");
			holder.btnReply.setBackgroundResource(R.drawable.bg_transparent);
			holder.btnReply.setEnabled(true);
			holder.btnReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(parentActivity, BabyQuestionReplyActivity.class);
					i.putExtra("baId", list.get(position).get("baId").toString());
					i.putExtra("askContent", list.get(position)
							.get("baContentAsk").toString());
					i.putExtra("replyContent", list.get(position)
							.get("baContentReply").toString());
					parentActivity.startActivity(i);
				}
			});
		} else if (status.equals("3")) {
			// Status 3 behaves exactly like status 2: same label, background and reply action.
			holder.btnReply.setText("待审核");
			holder.btnReply.setBackgroundResource(R.drawable.bg_transparent);
			holder.btnReply.setEnabled(true);
			holder.btnReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(parentActivity, BabyQuestionReplyActivity.class);
					i.putExtra("baId", list.get(position).get("baId").toString());
					i.putExtra("askContent", list.get(position)
							.get("baContentAsk").toString());
					i.putExtra("replyContent", list.get(position)
							.get("baContentReply").toString());
					parentActivity.startActivity(i);
				}
			});
		} else if (status.equals("4")) {
			// Status 4 shows an empty, disabled button.
			holder.btnReply.setText("");
			holder.btnReply.setBackgroundResource(R.drawable.bg_transparent);
			holder.btnReply.setEnabled(false);
		}

		return convertView;
	}
}
