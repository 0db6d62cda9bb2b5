/*
 * Feeds lesson photo rows into a list from a list of maps, where each row shows a title, an info
 * line and a thumbnail. getView inflates lesson_photo_item only when no recycled row is given, and
 * caches its child views in a LessonPhotoItemHolder stored as the row's tag. The shared AQuery is
 * bound to each row before it loads that row's class photo.
 */
package com.norravia.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norravia.teacher.R;
import com.norravia.teacher.common.AjaxUrlUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LessonPhotoAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	
	public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	
	public Activity parentActivity = null;
	public AQuery listAq = null;
	
	public LessonPhotoAdapter(Context contex, 
			ArrayList<HashMap<String, Object>> list,
			AQuery listAq){
		inflater = LayoutInflater.from(contex);
		parentActivity = (Activity)contex;
		this.list = list;
		this.listAq = listAq;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		LessonPhotoItemHolder viewHolder;

		// A null convertView means there is no row to reuse. The views are looked up once and kept
		// in the tag, so reused rows skip findViewById.
		if (convertView == null) {
			viewHolder = new LessonPhotoItemHolder();
			convertView = inflater.inflate(R.layout.lesson_photo_item, null);
			
			viewHolder.title = (TextView) convertView.findViewById(R.id.photo_title);
			viewHolder.info = (TextView) convertView.findViewById(R.id.photo_info);
			viewHolder.photo = (ImageView) convertView
					.findViewById(R.id.photo_img);
			
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (LessonPhotoItemHolder) convertView.getTag();
		}
		
		// Every map needs non-null "title" and "info" entries, or toString throws while binding.
		viewHolder.title.setText(list.get(position).get("title").toString());
		viewHolder.info.setText(list.get(position).get("info").toString());
		
		// recycle points the shared AQuery at this row, so the image request follows the reused
		// view.
		AQuery aq1 = listAq.recycle(convertView);

		// "photo" holds only a file name, so the class upload folder is prefixed. For example
		// "a.jpg" becomes baby_class_img + "/a.jpg". The request skips the memory cache, uses the
		// file cache and falls back to image_missing.
		aq1.id(viewHolder.photo).image(AjaxUrlUtil.baby_class_img + "/" + list.get(position).get("photo").toString(), false, 
				true, 0, R.drawable.image_missing, null, 0, 1.0F);
		
		return convertView;
	}

}
