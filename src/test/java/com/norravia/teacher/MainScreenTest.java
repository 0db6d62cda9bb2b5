package com.norravia.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norravia.teacher.activity.ClassNewsActivity;
import com.norravia.teacher.activity.MainActivity;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.common.PictureUtil;
import com.norravia.teacher.widget.BottomBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 25 and 26: unread dots, push registration, settings, avatar. */
public class MainScreenTest extends AppTestCase {
	private static final int[] TIPS = {R.id.class_news_tip, R.id.baby_question_tip, R.id.baby_leave_tip, R.id.baby_health_tip};

	private static JsonObject teacher() {
		return server.data().getAsJsonArray("teachers").get(0).getAsJsonObject();
	}

	private static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private static View tabDot(MainActivity main, int tab) {
		return ((ViewGroup) ((BottomBar) main.findViewById(R.id.bottom_bar_main)).getChildAt(tab)).getChildAt(1);
	}

	@Test
	public void dotsFollowServerFlagsAndOpeningClearsThem() {
		ActivityController<MainActivity> c = signIn("wang");
		MainActivity main = c.get();
		waitFor(() -> shown(tabDot(main, 0)) && shown(tabDot(main, 1)) && shown(main.findViewById(R.id.baby_health_tip)));
		for (int id : TIPS) {
			assertTrue(shown(main.findViewById(id)));
		}
		String seen = teacher().getAsJsonObject("seen").get("1/1").getAsString();
		main.findViewById(R.id.class_news_layout).performClick();
		assertEquals(ClassNewsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		waitFor(() -> !seen.equals(teacher().getAsJsonObject("seen").get("1/1").getAsString()));
		c.pause().resume();
		waitFor(() -> !shown(main.findViewById(R.id.class_news_tip)));
		assertTrue(shown(tabDot(main, 0)) && shown(main.findViewById(R.id.baby_question_tip)));

		String seenBaby = teacher().getAsJsonObject("seen").get("1/5").getAsString();
		tab(main, 1);
		waitFor(() -> !seenBaby.equals(teacher().getAsJsonObject("seen").get("1/5").getAsString()));
		tab(main, 2);
		waitFor(() -> !shown(tabDot(main, 1)));
		assertTrue(shown(tabDot(main, 0)));
	}

	@Test
	public void allFlagsOffHideEveryDot() {
		ActivityController<MainActivity> c = signIn("wang");
		MainActivity main = c.get();
		waitFor(() -> shown(tabDot(main, 1)) && shown(main.findViewById(R.id.baby_health_tip)));
		for (String k : new String[] {"asks/baStatus/2", "leaves/blReplyFlag/1", "healthTips/bhtReplyFlag/1"}) {
			String[] s = k.split("/");
			server.data().getAsJsonArray(s[0]).forEach(e -> e.getAsJsonObject().addProperty(s[1], s[2]));
		}
		JsonObject seen = teacher().getAsJsonObject("seen");
		seen.addProperty("1/1", "9999-12-31 00:00:00");
		seen.addProperty("1/5", "9999-12-31 00:00:00");
		c.pause().resume();
		waitFor(() -> !shown(tabDot(main, 0)) && !shown(tabDot(main, 1)));
		for (int id : TIPS) {
			assertTrue(!shown(main.findViewById(id)));
		}
	}

	@Test
	public void pushIdsReachTheServer() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("channelId", "ch42").putString("userId", "u7").commit();
		signIn("wang");
		waitFor(() -> teacher().getAsJsonObject("push").has("channelId"));
		JsonObject push = teacher().getAsJsonObject("push");
		assertEquals("ch42", push.get("channelId").getAsString());
		assertEquals("u7", push.get("userId").getAsString());
		assertEquals("1", push.get("classId").getAsString());
	}

	@Test
	public void noPushIdsSendNothing() {
		signIn("wang");
		settle();
		assertEquals(0, teacher().getAsJsonObject("push").size());
	}

	@Test
	public void settingsShowProfileAndChangeClass() {
		MainActivity main = signIn("wang").get();
		tab(main, 3);
		assertEquals("王老师", ((TextView) main.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("账号：wang", ((TextView) main.findViewById(R.id.txt_acc)).getText().toString());
		assertEquals("当前班级：大一班", ((TextView) main.findViewById(R.id.txt_class_name)).getText().toString());
		waitFor(() -> avatarWidth(main) == 120);

		TextView choose = main.findViewById(R.id.btn_choose_class);
		assertEquals("选择班级", choose.getText().toString());
		choose.performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("中二班", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		NoahApplication app = (NoahApplication) main.getApplication();
		assertEquals("2", app.getClassId());
		assertEquals("中二班", app.getClassName());
		assertEquals("当前班级：中二班", ((TextView) main.findViewById(R.id.txt_class_name)).getText().toString());

		tab(main, 0);
		main.findViewById(R.id.class_news_layout).performClick();
		ClassNewsActivity news = open(nextStarted(main));
		waitFor(() -> news.list.size() == 2);
		assertEquals("15", news.list.get(0).get("newsId"));
	}

	@Test
	public void cameraPictureCroppedAndUploadedAsAvatar() {
		Robolectric.setupContentProvider(Media.class, "media");
		MainActivity main = signIn("wang").get();
		NoahApplication app = (NoahApplication) main.getApplication();
		Intent camera = pickAvatar(main, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(PictureUtil.getAlbumDir(), shot.getParentFile());
		picture(shot, 640, 480);
		cropAndReturn(main, camera, shot);
		waitFor(() -> !"t1.png".equals(app.getTeacherAvatar()));
		assertEquals(app.getTeacherAvatar(), teacher().get("avatar").getAsString());
		assertEquals("头像修改成功！", ShadowToast.getTextOfLatestToast());
		waitFor(() -> avatarWidth(main) == 300);
	}

	@Test
	public void refusedAlbumUploadKeepsAvatar() {
		Robolectric.setupContentProvider(Media.class, "media");
		MainActivity main = signIn("wang").get();
		NoahApplication app = (NoahApplication) main.getApplication();
		Intent album = pickAvatar(main, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		File picked = new File(PictureUtil.getAlbumDir(), "picked.jpg");
		Media.picked = picture(picked, 400, 400);
		server.data().getAsJsonArray("teachers").remove(0);
		cropAndReturn(main, album, picked);
		Dialog busy = ShadowDialog.getLatestDialog(); // the upload's progress; any toast alone may be another test's
		waitFor(() -> !busy.isShowing() && ShadowToast.getTextOfLatestToast() != null);
		assertNotEquals("头像修改成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("t1.png", app.getTeacherAvatar());
	}

	private static int avatarWidth(MainActivity main) {
		Object d = ((ImageView) main.findViewById(R.id.img_avatar)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static Intent pickAvatar(MainActivity main, int which) {
		tab(main, 3);
		main.findViewById(R.id.rl_setting_teacher_info).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return nextStarted(main);
	}

	/** Returns the pick, then plays the crop app: it writes a 300x300 picture into the output file. */
	private static void cropAndReturn(MainActivity main, Intent pick, File source) {
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = nextStarted(main);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(source), crop.getData());
		picture(new File(((Uri) crop.getParcelableExtra("output")).getPath()), 300, 300);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
	}
}
