/*
 * replace maps each listed ASCII symbol to a Unicode look-alike and turns CRLF into a space.
 * unreplace reverses the symbol mapping and also turns "#&#" into CRLF and "&nbsp;" into a space,
 * so line breaks do not survive a round trip.
 */
package com.norravia.teacher.common;

public class StringUtil {
	
	//定义需要过滤的特殊字符和其对应字符
    public static String replace(String str) {
    	// A null str throws NullPointerException. Only the two-character CRLF pair is collapsed; a
    	// lone \r or \n passes through unchanged.
    	return str.replaceAll("\\{", "\uFE5B").replaceAll("\\}", "\uFE5C").replaceAll("\\[", "\u3010").replaceAll("\\]", "\u3011").replaceAll("\\<", "\u3008").replaceAll("\\>", "\u3009").replaceAll("\\\"", "\uFF02").replaceAll("\\'", "\uFF07").replaceAll("\\#", "\uFE5F").replaceAll("\\*", "\uFE61").replaceAll("\\@", "\uFE6B").replaceAll("\\&", "\uFE60").replaceAll("\\$", "\uFE69").replaceAll("\\%", "\uFE6A").replaceAll("\\?", "\uFF1F").replaceAll("\\\\", "\uFF3C").replaceAll("\r\n", " ");
    }
    
    //将替换后的字符还原为特殊字符
    public static String unreplace(String str) {
    	return str.replaceAll("\uFE5B", "\\{").replaceAll("\uFE5C", "\\}").replaceAll("\u3010", "\\[").replaceAll("\u3011", "\\]").replaceAll("\u3008", "\\<").replaceAll("\u3009", "\\>").replaceAll("\uFF02", "\\\"").replaceAll("\uFF07", "\\'").replaceAll("\uFE5F", "\\#").replaceAll("\uFE61", "\\*").replaceAll("\uFE6B", "\\@").replaceAll("\uFE60", "\\&").replaceAll("\uFE69", "\\$").replaceAll("\uFE6A", "\\%").replaceAll("\uFF1F", "\\?").replaceAll("\uFF3C", "\\\\").replaceAll("#&#", "\r\n").replaceAll("&nbsp;", " ");
    }
	
}
