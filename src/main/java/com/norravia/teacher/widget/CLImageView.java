package com.norravia.teacher.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that remembers the address of the image it shows.
 */
public class CLImageView extends ImageView {
	private String imgSrc;

	public CLImageView(Context context) {
		super(context);
	}

	public void setImgSrc(String imgSrc) {
		this.imgSrc = imgSrc;
	}

	public String getImgSrc() {
		return imgSrc;
	}
}
