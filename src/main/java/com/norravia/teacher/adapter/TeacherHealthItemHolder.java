/*
 * Caches one health row's avatar, name, morning and afternoon note views and reply buttons for
 * TeacherHealthAdapter.
 */
package com.norravia.teacher.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TeacherHealthItemHolder {

	public ImageView babyAvatar;
	public TextView babyName;
	public TextView amContent;
	public TextView pmContent;
	public Button btnamReply;
	public Button btnpmReply;

}
