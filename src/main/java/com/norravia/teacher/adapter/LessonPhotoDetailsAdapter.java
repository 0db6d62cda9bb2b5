/*
 * Shows a grid of photo thumbnails as bare ImageViews, one per map, using the full URL stored
 * under "photo". Tapping any cell sends every item's full-size URL and id, plus the tapped index,
 * to ImagePagerActivity. That screen is started for a result, so the context must be a
 * LessonPhotoDetailsActivity.
 */
package com.norravia.teacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.norravia.teacher.R;
import com.norravia.teacher.activity.ImagePagerActivity;
import com.norravia.teacher.activity.LessonPhotoDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class LessonPhotoDetailsAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, Object>> list;	
	
	private AQuery aq;

	public LessonPhotoDetailsAdapter(Context context, ArrayList<HashMap<String, Object>> list, AQuery aq) {
		this.context = context;
		this.aq = aq;
		this.list = list;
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
		ImageView imageview;		
		if (convertView == null) {
			
			imageview = new ImageView(context);
			// Cells are fixed at 210×210 pixels. AbsListView.LayoutParams is used because the
			// parent is a list-type view.
			imageview.setLayoutParams(new AbsListView.LayoutParams(210, 210));
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageview.setPadding(2, 2, 2, 2);

		} else {
			imageview = (ImageView) convertView;
		}
		
		// Unlike LessonPhotoAdapter, "photo" is already a complete URL here, so nothing is
		// prefixed.
		aq.id(imageview).image(list.get(position).get("photo").toString(), false, true, 0, R.drawable.image_missing);
		// The listener is set again on every bind, so a reused cell opens at the position it now
		// shows.
		aq.id(imageview).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Both arrays are index-aligned with the list. Tapping item 3 sends image_index 3,
				// which points at ingUrls[3] and ids[3].
				String[] ingUrls = new String[list.size()];
				String[] ids = new String[list.size()];
				
				// full-size image URLs are the thumbnail URLs without the "/cut/" segment
				for(int i = 0; i < list.size(); i++){		
					ingUrls[i] = list.get(i).get("photo").toString().replaceFirst("/cut/", "/");
					ids[i] = list.get(i).get("id").toString();
				}
				
				// The launch below casts context to LessonPhotoDetailsActivity, so any other host
				// throws ClassCastException.
				Intent intent = new Intent(context, ImagePagerActivity.class);  
				intent.putExtra("images", ingUrls);
				intent.putExtra("image_index", position);
				intent.putExtra("image_ids", ids);
				((LessonPhotoDetailsActivity) context).startActivityForResult(intent, 0);
			}
		});

		return imageview;				
	}
	
}
