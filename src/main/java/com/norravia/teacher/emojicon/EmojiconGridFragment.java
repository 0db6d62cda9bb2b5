/*
 * Builds a seven-column grid whose cells show the text of each emoji in Nature.DATA, in array
 * order, and hands the tapped Emojicon to the host activity.
 */
package com.norravia.teacher.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.norravia.teacher.R;
import com.norravia.teacher.emojicon.emoji.Emojicon;
import com.norravia.teacher.emojicon.emoji.Nature;

/**
 * A grid of the emoji in Nature.DATA. A tap is passed to the hosting activity, which implements
 * OnEmojiconClickedListener.
 */
public class EmojiconGridFragment extends Fragment {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// texts follows Nature.DATA index for index, so a cell's position picks its Emojicon
		// directly.
		String[] texts = new String[Nature.DATA.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = Nature.DATA[i].getEmoji();
		}
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(7);
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.emojicon_item, texts));
		// The host activity must implement OnEmojiconClickedListener; otherwise the cast in the
		// handler throws ClassCastException on the first tap.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((OnEmojiconClickedListener) getActivity()).onEmojiconClicked(Nature.DATA[position]);
			}
		});
		return grid;
	}
}
