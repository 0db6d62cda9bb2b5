/*
 * Lists each child's morning and afternoon health notes with the child's name and avatar. Rows are
 * reused through a TeacherHealthItemHolder kept as the view tag. Each row's two reply buttons open
 * TeacherHealthReplyActivity. They pass the child and record ids, a kind flag ("0" for morning,
 * "1" for afternoon) and the note being answered.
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
import com.norravia.teacher.activity.TeacherHealthReplyActivity;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.NoahApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class TeacherHealthAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	public Activity parentActivity = null;
	public AQuery listAq = null;

	private NoahApplication application;

	public TeacherHealthAdapter(Context contex,
			ArrayList<HashMap<String, Object>> list, AQuery listAq) {
		inflater = LayoutInflater.from(contex);
		// The context must be an Activity, or this cast throws. The activity is used later to
		// launch the reply screen.
		parentActivity = (Activity) contex;
		this.list = list;
		this.listAq = listAq;

		// This cast needs the app's Application object to be a NoahApplication.
		application = (NoahApplication) contex.getApplicationContext();

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TeacherHealthItemHolder viewHolder;
		// New rows are inflated and their views looked up once. Recycled rows take the cached
		// holder from the tag.
		if (convertView == null) {
			viewHolder = new TeacherHealthItemHolder();
			convertView = inflater.inflate(R.layout.teacher_health_item, null);

			viewHolder.babyAvatar = (ImageView) convertView
					.findViewById(R.id.baby_img);
			viewHolder.babyName = (TextView) convertView
					.findViewById(R.id.baby_name);
			viewHolder.btnamReply = (Button) convertView
					.findViewById(R.id.btn_am_reply);
			viewHolder.btnpmReply = (Button) convertView
					.findViewById(R.id.btn_pm_reply);
			viewHolder.amContent = (TextView) convertView
					.findViewById(R.id.teacher_health_am_content);
			viewHolder.pmContent = (TextView) convertView
					.findViewById(R.id.teacher_health_pm_content);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (TeacherHealthItemHolder) convertView.getTag();
		}

		// Each map needs non-null "babyName", "bhInfoAm" and "bhInfoPm" entries, or toString
		// throws.
		viewHolder.babyName.setText(list.get(position).get("babyName").toString());
		viewHolder.amContent.setText(list.get(position).get("bhInfoAm")
				.toString());
		viewHolder.pmContent.setText(list.get(position).get("bhInfoPm")
				.toString());
		
		AQuery aq1 = listAq.recycle(convertView);
		// "babyAvatar" is a file name appended to the avatar folder. For example "b1.png" becomes
		// avatar + "/b1.png". image_missing is the fallback.
		aq1.id(viewHolder.babyAvatar).image(AjaxUrlUtil.avatar+ "/"  + list.get(position).get("babyAvatar").toString(), false, 
				true, 0, R.drawable.image_missing, null, 0, 1.0F);
		
		// Listeners are replaced on each bind. The captured final position makes a reused row's
		// buttons act on its current item.
		viewHolder.btnamReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(parentActivity,
						TeacherHealthReplyActivity.class);
				intent.putExtra("babyId", list.get(position).get("babyId")
						.toString());
				intent.putExtra("bhId", list.get(position).get("bhId")
						.toString());
				// Kind "0" marks a reply to the morning note, and info carries that note's text.
				intent.putExtra("bhKind", "0");
				intent.putExtra("info", list.get(position).get("bhInfoAm")
						.toString());
				parentActivity.startActivity(intent);
			}
		});
		
		viewHolder.btnpmReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(parentActivity,
						TeacherHealthReplyActivity.class);
				intent.putExtra("babyId", list.get(position).get("babyId")
						.toString());
				intent.putExtra("bhId", list.get(position).get("bhId")
						.toString());
				// Kind "1" marks the afternoon note. The other extras are the same as for the
				// morning button.
				intent.putExtra("bhKind", "1");
				intent.putExtra("info", list.get(position).get("bhInfoPm")
						.toString());
				parentActivity.startActivity(intent);
			}
		});

		return convertView;
	}

}
