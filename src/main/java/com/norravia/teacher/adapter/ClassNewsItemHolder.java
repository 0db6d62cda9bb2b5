package com.norravia.teacher.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * View cache for one class news row, grouping the avatar, text, image area, linked task, time,
 * praise and comment views.
 */
public class ClassNewsItemHolder {
	// 头像
	public ImageView imgAvatar;
	// 行为
	public ImageView imgBehave;
	// 知识
	public TextView txtKnowledge;
	// 标题
	public TextView txtTitle;
	// 主体
	public TextView txtContent;
	// 内容
	public RelativeLayout layoutContent;
	// 图片
	public LinearLayout imgContent;
	// 关联巩固
	public TextView txtLinkTask;
	// 时间
	public TextView txtTime;
	// 点赞列表
	public LinearLayout praiseContents;
	// 点赞图标
	public LinearLayout praiseImgs;
	// 点赞数量
	public TextView praiseCount;
	// 点赞按钮
	public ImageView btnPraise;
	// 评论按钮
	public Button btnComment;
	// 评论列表
	public LinearLayout newsComments;
}
