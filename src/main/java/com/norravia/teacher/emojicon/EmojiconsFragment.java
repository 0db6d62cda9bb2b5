package com.norravia.teacher.emojicon;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norravia.teacher.emojicon.emoji.Emojicon;

/**
 * The emoji picker: a backspace button above the emoji grid. The button is passed to the hosting
 * activity, which implements OnEmojiconBackspaceClickedListener.
 */
public class EmojiconsFragment extends EmojiconGridFragment {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	/** The system draws the emoji either way, so useSystemDefault changes nothing. */
	public static EmojiconsFragment newInstance(boolean useSystemDefault) {
		return new EmojiconsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.RIGHT);
		Button backspace = new Button(getActivity());
		backspace.setText("删除");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
			}
		});
		layout.addView(backspace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(super.onCreateView(inflater, container, savedInstanceState));
		return layout;
	}

	/** Puts the emoji at the cursor of editText, in place of any selected text. */
	public static void input(EditText editText, Emojicon emojicon) {
		int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
		int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		editText.getText().replace(start, end, emojicon.getEmoji());
		editText.setSelection(start + emojicon.getEmoji().length());
	}

	/** Deletes as the keyboard's delete key does. */
	public static void backspace(EditText editText) {
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}
}
