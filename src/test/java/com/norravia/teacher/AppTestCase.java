package com.norravia.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.androidquery.callback.BitmapAjaxCallback;
import com.norravia.teacher.activity.LoginActivity;
import com.norravia.teacher.activity.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

	protected static LoginActivity loginScreen(String acc, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txt_user_acc)).setText(acc);
		((EditText) login.findViewById(R.id.txt_user_pwd)).setText(pwd);
		return login;
	}

	/** Logs the seed teacher in through LoginActivity and returns the MainActivity it opens. */
	protected static MainActivity login() {
		LoginActivity login = loginScreen("wang", "123456");
		login.findViewById(R.id.btn_login).performClick();
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = open(next);
		assertNotNull(main);
		return main;
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
