/*
 * Holds one photo-summary row's views and baby id, kept in the row tag for reuse.
 */
package com.norravia.teacher.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class BabyPhotoItemHolder {
	// 头像
	public ImageView babyAvatar;
	// 名称
	public TextView babyName;
	// 宝贝ID
	public String babyId;
	// 照片信息
	public TextView cnt;
}
