/*
 * Caches a lesson photo row's child views for reuse by LessonPhotoAdapter.
 */
package com.norravia.teacher.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class LessonPhotoItemHolder {
	public TextView title;
	public ImageView photo;
	public TextView info;
	public String lessonId;
}
