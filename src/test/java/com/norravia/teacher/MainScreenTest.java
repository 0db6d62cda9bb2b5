package com.norravia.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norravia.teacher.activity.ClassNewsActivity;
import com.norravia.teacher.activity.LoginActivity;
import com.norravia.teacher.activity.MainActivity;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.common.PictureUtil;
import com.norravia.teacher.widget.BottomBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 25 and 26: unread dots, push registration, settings, avatar. */
public class MainScreenTest extends AppTestCase {
	private static final int[] TIPS = {R.id.class_news_tip, R.id.baby_question_tip, R.id.baby_leave_tip, R.id.baby_health_tip};

	/** Stands in for the media store: camera output and the path column of album picks. */
	public static class Media extends ContentProvider {
		static String picked;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data"});
			c.addRow(new Object[] {1, picked});
			return c;
		}

		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static ActivityController<MainActivity> mainScreen() {
		LoginActivity login = loginScreen("wang", "123456");
		login.findViewById(R.id.btn_login).performClick();
		return Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup();
	}

	private static JsonObject teacher() {
		return server.data().getAsJsonArray("teachers").get(0).getAsJsonObject();
	}

	private static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private static View tabDot(MainActivity main, int tab) {
		return ((ViewGroup) ((BottomBar) main.findViewById(R.id.bottom_bar_main)).getChildAt(tab)).getChildAt(1);
	}

	private static void tap(MainActivity main, int tab) {
		((BottomBar) main.findViewById(R.id.bottom_bar_main)).getChildAt(tab).performClick();
	}

	@Test
	public void dotsFollowServerFlagsAndOpeningClearsThem() {
		ActivityController<MainActivity> c = mainScreen();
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
		tap(main, 1);
		waitFor(() -> !seenBaby.equals(teacher().getAsJsonObject("seen").get("1/5").getAsString()));
		tap(main, 2);
		waitFor(() -> !shown(tabDot(main, 1)));
		assertTrue(shown(tabDot(main, 0)));
	}

	@Test
	public void allFlagsOffHideEveryDot() {
		ActivityController<MainActivity> c = mainScreen();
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
		mainScreen();
		waitFor(() -> teacher().getAsJsonObject("push").has("channelId"));
		JsonObject push = teacher().getAsJsonObject("push");
		assertEquals("ch42", push.get("channelId").getAsString());
		assertEquals("u7", push.get("userId").getAsString());
		assertEquals("1", push.get("classId").getAsString());
	}

	@Test
	public void noPushIdsSendNothing() {
		mainScreen();
		settle();
		assertEquals(0, teacher().getAsJsonObject("push").size());
	}

	@Test
	public void settingsShowProfileAndChangeClass() {
		MainActivity main = mainScreen().get();
		tap(main, 3);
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

		tap(main, 0);
		main.findViewById(R.id.class_news_layout).performClick();
		ClassNewsActivity news = open(nextStarted(main));
		waitFor(() -> news.list.size() == 2);
		assertEquals("15", news.list.get(0).get("newsId"));
	}

	@Test
	public void cameraPictureCroppedAndUploadedAsAvatar() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		MainActivity main = mainScreen().get();
		NoahApplication app = (NoahApplication) main.getApplication();
		Intent camera = pickAvatar(main, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(PictureUtil.getAlbumDir(), shot.getParentFile());
		writeImage(shot, 640, 480);
		cropAndReturn(main, camera, shot);
		waitFor(() -> !"t1.png".equals(app.getTeacherAvatar()));
		assertEquals(app.getTeacherAvatar(), teacher().get("avatar").getAsString());
		assertEquals("头像修改成功！", ShadowToast.getTextOfLatestToast());
		waitFor(() -> avatarWidth(main) == 300);
	}

	@Test
	public void refusedAlbumUploadKeepsAvatar() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		MainActivity main = mainScreen().get();
		NoahApplication app = (NoahApplication) main.getApplication();
		Intent album = pickAvatar(main, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		File picked = new File(PictureUtil.getAlbumDir(), "picked.jpg");
		writeImage(picked, 400, 400);
		Media.picked = picked.getPath();
		server.data().getAsJsonArray("teachers").remove(0);
		cropAndReturn(main, album, picked);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertNotEquals("头像修改成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("t1.png", app.getTeacherAvatar());
	}

	private static int avatarWidth(MainActivity main) {
		Object d = ((ImageView) main.findViewById(R.id.img_avatar)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static Intent pickAvatar(MainActivity main, int which) {
		tap(main, 3);
		main.findViewById(R.id.rl_setting_teacher_info).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return nextStarted(main);
	}

	/** Returns the pick, then plays the crop app: it writes a 300x300 picture into the output file. */
	private static void cropAndReturn(MainActivity main, Intent pick, File source) throws Exception {
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = nextStarted(main);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(source), crop.getData());
		writeImage(new File(((Uri) crop.getParcelableExtra("output")).getPath()), 300, 300);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
	}

	private static void writeImage(File f, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
