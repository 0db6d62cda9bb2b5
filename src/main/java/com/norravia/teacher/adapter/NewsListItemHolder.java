/*
 * Holds one news list row's widgets, including emoji-capable text, image, voice, comment and
 * praise areas and action buttons. It also holds the news, baby and task ids tied to the row. It
 * keeps references and has no behaviour.
 */
package com.norravia.teacher.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norravia.teacher.emojicon.EmojiconTextView;

public class NewsListItemHolder {
	public TextView babyName;
	public TextView newsDate;
	public EmojiconTextView emojNewsContent;
	public LinearLayout newsImgContent;
	public LinearLayout newsVoiceContent;
	public LinearLayout newsComments;
	public ImageView newsCntImg;
	public TextView newsCnt;
	public ImageView babyImg;
	public ImageView btnPraise;
	public LinearLayout praiseContents;
	public TextView praiseCount;
	public Button btnVoice;
	public Button btnComment;
	public String newsId;
	public String babyId;
	public String taskId;
	public TextView taskName;
}
