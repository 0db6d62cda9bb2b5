/*
 * Process-wide static fields shared by any class; they are neither persisted nor synchronized, so
 * they reset when the process restarts.
 */
package com.norravia.teacher.common;

public class UserUtil {
	
	public static String lastToken;
	
	public static boolean changeTaskState = false;
	
	public static String babyImg;
	public static String babyName;
	public static String babyId;
	public static String babyGradeId;
	public static String babyGradeName;
	public static String babyClassId;
	public static String babyClassName;
	public static String babyAcc;
	public static String babyPwd;
	
}
