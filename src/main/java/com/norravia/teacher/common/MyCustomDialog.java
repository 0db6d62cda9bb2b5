package com.norravia.teacher.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norravia.teacher.R;

/**
 * A confirm dialog with a title, a message and two buttons, shown as soon as it is made. The
 * buttons do not close it: their listeners call dismiss().
 */
public class MyCustomDialog extends Dialog {

	public MyCustomDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_custom_dialog);
		show();
	}

	public void setTitle(String title) {
		((TextView) findViewById(R.id.my_custom_dialog_title)).setText(title);
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.my_custom_dialog_message)).setText(message);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.my_custom_dialog_positive);
		button.setText(text);
		button.setOnClickListener(listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.my_custom_dialog_negative);
		button.setText(text);
		button.setOnClickListener(listener);
	}
}
