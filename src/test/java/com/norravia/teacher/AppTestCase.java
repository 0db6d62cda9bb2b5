package com.norravia.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norravia.teacher.activity.LoginActivity;
import com.norravia.teacher.activity.MainActivity;
import com.norravia.teacher.common.AjaxUrlUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import school.SchoolServer;

/** Runs the app under Robolectric against the school server replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final SchoolServer server;

	static {
		try {
			server = SchoolServer.start(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("noah.basic_url", server.url());
	}

	@Before
	public void resetServer() {
		server.reset();
		ImageTasks.clear();
		Media.scanned = Media.picked = null;
	}

	/** Lets the requests a test leaves running reach the server before the next test resets it. */
	@After
	public void finishRequests() {
		waitFor(() -> AjaxCallback.getActiveCount() == 0);
	}

	/** AQuery's list of images being fetched outlives a test; each test starts without it. */
	private static class ImageTasks extends BitmapAjaxCallback {
		static void clear() {
			clearTasks();
		}
	}

	/** Runs the main thread until the condition holds; AQuery answers from a background thread. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(25);
		}
		fail("timed out waiting");
	}

	/** Runs the main thread a while, for things that must not happen. */
	protected static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(25);
		}
	}

	/** The activity the given one starts next, waiting for it. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds and shows the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps the view id and builds the activity it starts, checked to be cls. */
	protected static <T extends Activity> ActivityController<T> openFrom(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		Intent next = nextStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	protected static LoginActivity loginScreen(String acc, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txt_user_acc)).setText(acc);
		((EditText) login.findViewById(R.id.txt_user_pwd)).setText(pwd);
		return login;
	}

	/** Logs acc (password 123456) in through LoginActivity; the MainActivity it opens. */
	protected static ActivityController<MainActivity> signIn(String acc) {
		return openFrom(loginScreen(acc, "123456"), R.id.btn_login, MainActivity.class);
	}

	/** Logs the seed teacher in through LoginActivity and returns the MainActivity it opens. */
	protected static MainActivity login() {
		MainActivity main = signIn("wang").get();
		assertNotNull(main);
		return main;
	}

	/** Taps bottom tab i of the main screen. */
	protected static void tab(MainActivity main, int i) {
		((ViewGroup) main.findViewById(R.id.bottom_bar_main)).getChildAt(i).performClick();
	}

	/** The laid-out row view of item i (past the list's header rows). */
	protected static View row(ListView list, int i) {
		shadowOf(Looper.getMainLooper()).idle();
		int pos = i + list.getHeaderViewsCount();
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** A 300px drag on a pull list: down from its top (reload) or up from its bottom (next page). */
	protected static void pull(ListView list, boolean down) {
		settle();
		list.setSelection(down ? 0 : list.getCount() - 1);
		settle();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, down ? 50 : 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, down ? 350 : 100, 0));
	}

	/** Types into the comment bar (class and baby news) and taps its send button. */
	protected static void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.edit_news_txt_info)).setText(text);
		a.findViewById(R.id.edit_news_btn_add).performClick();
	}

	/** Taps OK in the latest MyCustomDialog. */
	protected static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.my_custom_dialog_positive).performClick();
	}

	/** The newsId column of a news list. */
	protected static List<String> ids(List<? extends Map<String, ?>> list) {
		return list.stream().map(m -> m.get("newsId").toString()).toList();
	}

	/** The first item of the server's array whose key holds value. */
	protected static JsonObject find(String array, String key, String value) {
		for (JsonElement e : server.data().getAsJsonArray(array)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(key) && o.get(key).getAsString().equals(value)) {
				return o;
			}
		}
		throw new AssertionError(array + " has no " + key + " " + value);
	}

	/** Runs body with the AjaxUrlUtil field aimed at a closed loopback port (a network failure), then restores it. */
	protected static void offline(String field, Runnable body) throws Exception {
		Field f = AjaxUrlUtil.class.getField(field);
		Object old = f.get(null);
		try (ServerSocket s = new ServerSocket(0)) {
			f.set(null, "http://127.0.0.1:" + s.getLocalPort() + "/x");
		}
		try {
			body.run();
		} finally {
			f.set(null, old);
		}
	}

	/** Writes a real w x h JPEG at f and returns its path. */
	protected static String picture(File f, int w, int h) {
		try {
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return f.getPath();
	}

	/**
	 * The media store, registered with Robolectric.setupContentProvider(Media.class, "media"): call()
	 * is the scan of a camera's file:// output (kept in scanned); query() answers an album pick with
	 * picked in its "_data" column (index 1).
	 */
	public static class Media extends ContentProvider {
		protected static String scanned, picked;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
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

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
