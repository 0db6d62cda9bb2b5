/*
 * Holds the views of one leave row plus the leave id, stored in the row tag so getView can reuse
 * them.
 */
package com.norravia.teacher.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BabyLeaveItemHolder {

	// 头像
	public ImageView babyAvatar;
	// 名称
	public TextView babyName;
	// ID
	public String blId;
	// 请假时间
	public TextView leaveTime;
	// 请假信息
	public TextView leaveContent;
	//回复请假按钮
	public Button btnReply;
}
