/*
 * Holds the views of one health row plus the record id, stored in the row tag so getView can skip
 * repeated view lookups.
 */
package com.norravia.teacher.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BabyHealthItemHolder {

	// 头像
	public ImageView babyAvatar;
	// 名称
	public TextView babyName;
	// 健康记录ID
	public String bhtId;
	// 健康记录时间
	public TextView healthTime;
	// 健康记录信息
	public TextView healthContent;
	//回复按钮
	public Button btnReply;
}
