/*
 * Shows a grid of photo thumbnails, one square ImageView per map in the list, built in code
 * instead of from a layout. Tapping any thumbnail collects every photo URL in the list, turns each
 * into its full-size form, and opens ImagePagerActivity at the tapped index. The context must be a
 * BabyPhotoDetailsActivity, since the pager is started for a result through it.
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
import com.norravia.teacher.activity.BabyPhotoDetailsActivity;
import com.norravia.teacher.activity.ImagePagerActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BabyPhotoDetailsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, Object>> list;
	private AQuery aq;

	public BabyPhotoDetailsAdapter(Context context,
			ArrayList<HashMap<String, Object>> list, AQuery aq) {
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
			// Each new cell is fixed at 210 by 210 pixels with 2 pixels of padding on each side,
			// and center-crop fills the square; recycled cells keep these settings.
			imageview.setLayoutParams(new AbsListView.LayoutParams(210, 210));// 设置图像显示区域
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);// 设置图像显示方式
			imageview.setPadding(2, 2, 2, 2);// 设置边框

		} else {
			imageview = (ImageView) convertView;
		}
		// 设置图片
		aq.id(imageview).image(list.get(position).get("photo").toString(),
				false, true, 0, R.drawable.image_missing);
		// 设置点击事件
		aq.id(imageview).clicked(new View.OnClickListener() {
			// The click handler is replaced on every bind and captures this position as the
			// pager's starting index; thumbnails load without the memory cache and fall back to
			// image_missing.
			@Override
			public void onClick(View arg0) {
				// 收集全部原图地址
				String[] ingUrls = new String[list.size()];
				// The arrays are sized to the list at click time, so the pager gets every photo
				// currently in the list, not only the visible ones.
				String[] ids= new String[list.size()];
				for(int i=0;i<list.size();i++){
					// Only the first "/cut/" is replaced, turning ".../cut/x.jpg" into
					// ".../x.jpg"; a URL without it is passed unchanged, and every id is the
					// literal text "null".
					ingUrls[i] = list.get(i).get("photo").toString().replaceFirst("/cut/", "/");
					ids[i]="null";
				}
				// The context is cast to BabyPhotoDetailsActivity to start the pager with request
				// code 0; any other context throws ClassCastException.
				Intent intent = new Intent(context, ImagePagerActivity.class);
				intent.putExtra("images", ingUrls);
				intent.putExtra("image_index", position);
				intent.putExtra("image_ids", ids);
				((BabyPhotoDetailsActivity) context).startActivityForResult(intent, 0);
			}
		});
		return imageview;
	}
}
