// The app's host for a user's run on this machine: Robolectric stands in for the Android device.
// It starts the launcher activity against a running school server, follows every activity the
// app starts (logging in when an account and password are given) and saves a PNG of the screen
// it reaches. Run: AppHost [basic_url [png [account password]]].
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norravia.teacher.R;
import com.norravia.teacher.activity.SplashActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	public static void main(String[] args) {
		String[] names = {"noah.basic_url", "noah.screen", "noah.acc", "noah.pwd"};
		for (int i = 0; i < args.length && i < names.length; i++) {
			System.setProperty(names[i], args[i]);
		}
		Result result = new JUnitCore().run(Request.method(AppHost.class, "launch"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity activity = follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
		String acc = System.getProperty("noah.acc");
		if (acc != null && activity.findViewById(R.id.btn_login) != null) {
			((EditText) activity.findViewById(R.id.txt_user_acc)).setText(acc);
			((EditText) activity.findViewById(R.id.txt_user_pwd)).setText(System.getProperty("noah.pwd", ""));
			activity.findViewById(R.id.btn_login).performClick();
			activity = follow(activity);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		String file = System.getProperty("noah.screen", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getSimpleName() + " shown, saved to " + file);
	}

	/** Runs the main thread for a few seconds, starting each activity the app asks for. */
	private static Activity follow(Activity activity) throws Exception {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			Thread.sleep(50);
		}
		return activity;
	}
}
