/*
 * Binds a list of per-baby photo summaries to rows showing an image, the name and a count text,
 * reusing each row through a holder kept in its tag. The image base URL is chosen per row from a
 * marker in the stored file name, so one list can mix class images and avatars.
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

public class BabyPhotoAdapter extends BaseAdapter {
	private LayoutInflater inflater;// 装载器
	public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();// 数据集
	public Activity parentActivity = null;// 父级窗体
	public AQuery listAq = null;// 本级&父级AQuery对象

	/**
	 * 构造函数
	 */
	public BabyPhotoAdapter(Context contex,
			ArrayList<HashMap<String, Object>> list, AQuery listAq) {
		inflater = LayoutInflater.from(contex);
		// The context must be an Activity or this cast throws ClassCastException.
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
		BabyPhotoItemHolder holder = null;

		if (convertView == null) {
			holder = new BabyPhotoItemHolder();
			convertView = inflater.inflate(R.layout.baby_photo_item, null);

			holder.babyAvatar = (ImageView) convertView
					.findViewById(R.id.baby_img);
			holder.babyName = (TextView) convertView
					.findViewById(R.id.baby_name);
			holder.cnt = (TextView) convertView.findViewById(R.id.photo_info);

			convertView.setTag(holder);
		} else {
			holder = (BabyPhotoItemHolder) convertView.getTag();
		}

		holder.babyId = list.get(position).get("babyId").toString();
		holder.babyName.setText(list.get(position).get("babyName").toString());
		// The "cnt" value is shown as stored; every key read here must be non-null, or toString
		// throws NullPointerException.
		holder.cnt.setText(list.get(position).get("cnt").toString());

		// 带"*"的图片取班级图片地址，否则取头像地址
		String img = list.get(position).get("babyAvatar").toString();
		// A name containing "*" selects the class-image base, and every "*" is stripped: "*a.jpg"
		// becomes baby_class_img + "/a.jpg", while "b.jpg" becomes avatar + "/b.jpg". The image
		// skips the memory cache, uses the file cache and falls back to image_missing.
		AQuery aq = listAq.recycle(convertView);
		aq.id(holder.babyAvatar).image(
				((img.contains("*")) ? AjaxUrlUtil.baby_class_img
						: AjaxUrlUtil.avatar)
						+ "/" + img.replace("*", ""), false, true, 0,
				R.drawable.image_missing, null, 0, 1.0f);

		return convertView;
	}
}
