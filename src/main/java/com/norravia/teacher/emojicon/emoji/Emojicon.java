package com.norravia.teacher.emojicon.emoji;

/**
 * One emoji, kept as the text that shows it.
 */
public class Emojicon {
	private final String emoji;

	private Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public static Emojicon fromChar(char ch) {
		return new Emojicon(String.valueOf(ch));
	}

	public String getEmoji() {
		return emoji;
	}
}
