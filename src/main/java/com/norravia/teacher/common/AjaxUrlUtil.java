/*
 * Holds every server URL the app uses as public static strings, each built from basic_url.
 * basic_url comes from the system property "noah.basic_url" and falls back to a built-in default.
 * Static fields initialise in textual order, so basic_url and cxf_url must stay above the fields
 * that concatenate them. All values are computed once at class load. Assigning basic_url later
 * does not change the strings already derived from it.
 */
package com.norravia.teacher.common;

public class AjaxUrlUtil {
	public static String basic_url = System.getProperty("noah.basic_url", "https://www.school-app.example");

	/**
	 * Root of the REST API. The endpoints from login_url down are appended to it.
	 */
	public static String cxf_url = basic_url + "/ws/rest/appt";
	/**
	 * Upload folders. The adapters add "/" plus a file name to these.
	 */
	public static String avatar = basic_url + "/upload/avatar";
	public static String img = basic_url + "/upload/img_app";	
	public static String baby_news_img = basic_url + "/upload/baby";	
	public static String baby_class_img = basic_url + "/upload/class";
	public static String teacher_news_img = basic_url + "/upload/teacher";
	/**
	 * Ends in "id=" so a caller appends the id value. For example, appending 42 gives
	 * "...knowledge.do?id=42".
	 */
	public static String knowledge = basic_url + "/baby!knowledge.do?id=";
	public static String androidApp = basic_url + "/appt";
	/**
	 * Version file kept under the same "/appt" path as androidApp.
	 */
	public static String androidAppVersion = basic_url + "/appt/version.json";
	
	/**
	 * With the default host this resolves to basic_url + "/ws/rest/appt/teacher/login".
	 */
	public static String login_url = cxf_url + "/teacher/login";
	public static String post_avatar = cxf_url + "/teacher/avatar";
	
	// 宝贝动态
	public static String get_baby_news_my = cxf_url + "/babynews/mylist";
	public static String get_baby_news_class = cxf_url + "/babynews/classlist";
	public static String get_baby_news = cxf_url + "/babynews/list";
	public static String get_baby_img = cxf_url + "/babynews/getImgApp";
	public static String post_babynews_comment = cxf_url + "/babynews/babyNewsComment";
	public static String post_babynews_reply = cxf_url + "/babynews/babyNewsReply";
	public static String del_babynews_comment = cxf_url + "/babynews/delBabyNewsComment";
	public static String del_babynews_reply = cxf_url + "/babynews/delBabyNewsReply";
	public static String post_baby_praise = cxf_url + "/garden/praise";
	
	//班级新闻
	public static String get_classnews = cxf_url + "/garden/classNews";
	public static String post_classnews = cxf_url + "/garden/addClassNews";
	public static String post_classnews_comment = cxf_url + "/garden/classNewsComment";
	public static String post_classnews_reply = cxf_url + "/garden/classNewsReply";
	public static String del_classnews = cxf_url + "/garden/delClassNews";
	public static String del_classnews_comment = cxf_url + "/garden/delClassNewsComment";
	public static String del_classnews_reply = cxf_url + "/garden/delClassNewsReply";
	
	/**
	 * Garden endpoints come in get/reply pairs for asks, leaves and health tips.
	 */
	public static String get_baby_question = cxf_url + "/garden/getAsks";
	public static String post_baby_question_reply = cxf_url + "/garden/replyAsk";
	public static String get_baby_leave = cxf_url + "/garden/getLeaves";
	public static String post_baby_leave_reply = cxf_url + "/garden/replyLeave";
	public static String get_baby_health = cxf_url + "/garden/getHealthTips";
	public static String post_baby_health_reply = cxf_url + "/garden/replyHealthTip";
	public static String get_lesson_photo = cxf_url + "/photo/activityphotolist";
	/**
	 * get_teacher_health and post_teacher_health_reply are the list and reply endpoints used for
	 * the morning and afternoon health records.
	 */
	public static String get_teacher_health = cxf_url + "/garden/getHealths";
	public static String post_teacher_health_reply = cxf_url + "/garden/addHealth";
	
	/**
	 * Photo endpoints share the "/photo" segment.
	 */
	public static String get_lessonphoto_details = cxf_url + "/photo/activityphotodetails";
	public static String get_lesson_list = cxf_url + "/photo/lessonlist";
	public static String get_babyphoto_cnt = cxf_url + "/photo/babyphotocnt";
	public static String get_baby_photo = cxf_url + "/photo/babyphotolist";
	public static String get_babyphoto_details = cxf_url + "/photo/babyphotodetails";
	public static String get_baby_list = cxf_url + "/photo/babylist";
	public static String post_photo = cxf_url + "/photo/addPhotos";
	/**
	 * Unlike the other photo endpoints, this one sits under "/classnews".
	 */
	public static String get_photo_coment = cxf_url + "/classnews/getPhotoComment";
	
	/**
	 * Tips are read and updated through two separate garden endpoints.
	 */
	public static String get_tip = cxf_url + "/garden/getTips";
	public static String post_tip = cxf_url + "/garden/updateTips";
	public static String update_teacher_push = cxf_url + "/garden/updatePush";
	
	
}
