/*
 * Holds the views of one question row plus the question id, kept in the row tag so getView reuses
 * them instead of repeating the lookups.
 */
package com.norravia.teacher.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BabyQuestionItemHolder {

	// 头像
	public ImageView babyAvatar;
	// 名称
	public TextView babyName;
	// ID
	public String baId;
	// 提问时间
	public TextView askTime;
	// 提问内容
	public TextView askContent;
	// 回复信息
	public TextView replyContent;
	// 回复按钮
	public Button btnReply;
}
