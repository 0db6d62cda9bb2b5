/*
 * Callback for recording an emojicon as recently used, given a Context.
 */
package com.norravia.teacher.emojicon;

import android.content.Context;

import com.norravia.teacher.emojicon.emoji.Emojicon;

public interface EmojiconRecents {
	public void addRecentEmoji(Context context, Emojicon emojicon);
}
