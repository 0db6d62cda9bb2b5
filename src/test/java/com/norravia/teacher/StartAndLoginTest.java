package com.norravia.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.norravia.teacher.activity.ClassNewsActivity;
import com.norravia.teacher.activity.LoginActivity;
import com.norravia.teacher.activity.MainActivity;
import com.norravia.teacher.activity.SplashActivity;
import com.norravia.teacher.common.ClassUtil;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.widget.BottomBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 27: start the app, log in, the main screen tabs, exit. */
public class StartAndLoginTest extends AppTestCase {
	@Test
	public void splashOpensLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void signedOutMainSendsToSplash() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(SplashActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void goodPairStoresProfileAndOpensMain() {
		MainActivity main = login();
		NoahApplication app = (NoahApplication) main.getApplication();
		assertEquals("王老师", app.getTeacherName());
		assertEquals('1', app.getTeacherRight().charAt(17));
		assertFalse(app.getTeacherId().isEmpty());
		assertFalse(app.getTeacherAvatar().isEmpty());
		assertFalse(app.getDbType().isEmpty());
		assertFalse(app.getGardenName().isEmpty());
		ClassUtil[] classes = new Gson().fromJson(app.getClassArray(), ClassUtil[].class);
		assertEquals(2, classes.length);
		assertEquals(classes[0].getClassId(), app.getClassId());
		assertEquals(classes[0].getClassName(), app.getClassName());
		assertEquals(R.id.class_news_kind_list_layout, ((ViewGroup) main.findViewById(R.id.reload)).getChildAt(0).getId());
	}

	@Test
	public void eachTabFillsTheScreen() {
		MainActivity main = login();
		BottomBar bar = (BottomBar) main.findViewById(R.id.bottom_bar_main);
		ViewGroup reload = (ViewGroup) main.findViewById(R.id.reload);
		int[] screens = {R.id.class_news_kind_list_layout, R.id.baby_news_list_layout, R.id.photo_kind_list_layout, R.id.layout_setting_list};
		for (int i = 3; i >= 0; i--) {
			bar.getChildAt(i).performClick();
			assertEquals(1, reload.getChildCount());
			assertEquals(screens[i], reload.getChildAt(0).getId());
		}
		waitFor(() -> main.list.size() > 0); // tab 1's answer toasts: let it land in this test
	}

	@Test
	public void backTwiceOnMainExits() {
		MainActivity main = login();
		main.findViewById(R.id.class_news_layout).performClick();
		ClassNewsActivity classNews = open(nextStarted(main));
		waitFor(() -> classNews.list.size() > 0); // its answer toasts: let it land in this test
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertTrue(classNews.isFinishing());
	}

	@Test
	public void backOnLoginExits() {
		LoginActivity login = loginScreen("", "");
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPairIsRefused() {
		LoginActivity login = loginScreen("wang", "wrong");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", ((NoahApplication) login.getApplication()).getTeacherId());
	}

	@Test
	public void emptyFieldSendsNoRequest() {
		LoginActivity login = loginScreen("wang", " ");
		login.findViewById(R.id.btn_login).performClick();
		settle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rememberedPairIsFilledInAgain() {
		LoginActivity login = loginScreen("wang", "123456");
		((CheckBox) login.findViewById(R.id.chk_remember)).setChecked(true);
		login.findViewById(R.id.btn_login).performClick();
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("wang", ((EditText) again.findViewById(R.id.txt_user_acc)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.txt_user_pwd)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.chk_remember)).isChecked());
	}
}
