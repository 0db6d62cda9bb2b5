package com.norravia.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.norravia.teacher.activity.BabyPhotoListActivity;
import com.norravia.teacher.activity.BabyPhotoMainActivity;
import com.norravia.teacher.activity.ImagePagerActivity;
import com.norravia.teacher.activity.LessonPhotoMainActivity;
import com.norravia.teacher.activity.MainActivity;
import com.norravia.teacher.activity.MultiPhotoAddActivity;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.PictureUtil;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22 to 24: baby photos, lesson photos, adding photos. */
public class PhotosTest extends AppTestCase {
	@Test
	public void babyPhotosByMonthOpenFullSize() {
		Activity babies = photoScreen(R.id.baby_photo_layout);
		waitFor(() -> count(babies, R.id.lv_baby) == 6);
		assertEquals("小明 共计[5张]", row(babies, R.id.lv_baby, 0));
		Activity months = click(babies, R.id.lv_baby, 0);
		waitFor(() -> count(months, R.id.lv_photo) == 2);
		LocalDate now = LocalDate.now();
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy年MM月");
		assertEquals(now.format(f) + " 3张", row(months, R.id.lv_photo, 0));
		assertEquals(now.minusMonths(1).format(f) + " 2张", row(months, R.id.lv_photo, 1));
		Activity grid = click(months, R.id.lv_photo, 1);
		assertEquals(now.minusMonths(1).format(f), ((TextView) grid.findViewById(R.id.tv_title)).getText().toString());
		waitFor(() -> count(grid, R.id.grid_photos) == 2);
		assertEquals(AjaxUrlUtil.baby_class_img + "/cut/p306.jpg", item(grid, 0));
		Intent pager = cell(grid, 1);
		assertArrayEquals(new String[] {AjaxUrlUtil.baby_class_img + "/p306.jpg", AjaxUrlUtil.baby_class_img + "/p307.jpg"}, pager.getStringArrayExtra("images"));
		ImagePagerActivity full = open(pager);
		assertEquals(1, ((com.viewpagerindicator.HackyViewPager) full.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void lessonPhotosOfTodayOpenFullSize() {
		Activity lessons = photoScreen(R.id.lesson_photo_layout);
		waitFor(() -> count(lessons, R.id.lv_lesson_photo) == 2);
		assertEquals("美术课：画春天 " + LocalDate.now() + "(共3张)", row(lessons, R.id.lv_lesson_photo, 0));
		Activity grid = click(lessons, R.id.lv_lesson_photo, 0);
		waitFor(() -> count(grid, R.id.grid_photos) == 3);
		Intent pager = cell(grid, 2);
		assertEquals(AjaxUrlUtil.baby_class_img + "/p313.jpg", pager.getStringArrayExtra("images")[2]);
		assertArrayEquals(new String[] {"311", "312", "313"}, pager.getStringArrayExtra("image_ids"));
		assertEquals(2, pager.getIntExtra("image_index", -1));
	}

	@Test
	public void lessonPhotosAddedByCameraAndAlbumAreListedOnReturn() {
		Robolectric.setupContentProvider(Media.class, "media");
		MainActivity main = photoTab();
		ActivityController<LessonPhotoMainActivity> ctl = openFrom(main, R.id.lesson_photo_layout, LessonPhotoMainActivity.class);
		LessonPhotoMainActivity lessons = ctl.get();
		waitFor(() -> count(lessons, R.id.lv_lesson_photo) == 2);
		lessons.findViewById(R.id.btn_add_photo).performClick();
		MultiPhotoAddActivity add = open(nextStarted(lessons));
		Spinner spinner = add.findViewById(R.id.spinner_lesson);
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 4);
		spinner.setSelection(2);
		assertEquals("体育课：跳绳", spinner.getSelectedItem());
		Intent camera = pick(add, 0);
		picture(new File(Media.scanned), 640, 480);
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(add).receiveResult(pick(add, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(2, ((ViewGroup) add.findViewById(R.id.layout_photos)).getChildCount());
		add.findViewById(R.id.btn_upload).performClick();
		waitFor(add::isFinishing);
		assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(2, photos("lessonId", "3"));
		ctl.pause().resume();
		waitFor(() -> count(lessons, R.id.lv_lesson_photo) == 3);
		assertEquals("体育课：跳绳 " + LocalDate.now() + "(共2张)", row(lessons, R.id.lv_lesson_photo, 2));
		Activity grid = click(lessons, R.id.lv_lesson_photo, 2);
		waitFor(() -> count(grid, R.id.grid_photos) == 2);
	}

	@Test
	public void babyUploadWithNothingPickedOrRefusedStoresNothing() {
		Robolectric.setupContentProvider(Media.class, "media");
		Activity babies = photoScreen(R.id.baby_photo_layout);
		waitFor(() -> count(babies, R.id.lv_baby) == 6);
		Activity months = click(babies, R.id.lv_baby, 0);
		months.findViewById(R.id.btn_babyphoto_add).performClick();
		MultiPhotoAddActivity add = open(nextStarted(months));
		assertEquals("小明", ((TextView) add.findViewById(R.id.txt_title)).getText().toString());
		add.findViewById(R.id.btn_upload).performClick();
		settle();
		assertEquals("请选择照片！", ShadowToast.getTextOfLatestToast());
		shadowOf(add).receiveResult(pick(add, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		server.data().getAsJsonArray("babies").remove(0);
		add.findViewById(R.id.btn_upload).performClick();
		waitFor(() -> "上传失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		assertEquals(18, server.data().getAsJsonArray("photos").size());
	}

	@Test
	public void noPhotosShowsPlaceholder() {
		Activity babies = photoScreen(R.id.baby_photo_layout);
		waitFor(() -> count(babies, R.id.lv_baby) == 6);
		assertEquals("小丽 共计[0张]", row(babies, R.id.lv_baby, 3));
		Activity months = click(babies, R.id.lv_baby, 3);
		waitFor(() -> months.findViewById(R.id.photo_null).getVisibility() == View.VISIBLE);
		server.data().getAsJsonArray("photos").asList().clear();
		Activity lessons = photoScreen(R.id.lesson_photo_layout);
		waitFor(() -> lessons.findViewById(R.id.photo_null).getVisibility() == View.VISIBLE);
		assertEquals(-1, count(lessons, R.id.lv_lesson_photo));
	}

	@Test
	public void failedReloadOnReturnLeavesNoOldRows() throws Exception {
		MainActivity main = photoTab();
		ActivityController<BabyPhotoMainActivity> babies = openFrom(main, R.id.baby_photo_layout, BabyPhotoMainActivity.class);
		waitFor(() -> count(babies.get(), R.id.lv_baby) == 6);
		AbsListView l = babies.get().findViewById(R.id.lv_baby);
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		ActivityController<BabyPhotoListActivity> months = Robolectric.buildActivity(BabyPhotoListActivity.class, nextStarted(babies.get())).setup();
		waitFor(() -> count(months.get(), R.id.lv_photo) == 2);
		ActivityController<LessonPhotoMainActivity> lessons = openFrom(main, R.id.lesson_photo_layout, LessonPhotoMainActivity.class);
		waitFor(() -> count(lessons.get(), R.id.lv_lesson_photo) == 2);
		returnOffline(babies, "get_babyphoto_cnt", R.id.lv_baby);
		returnOffline(months, "get_baby_photo", R.id.lv_photo);
		returnOffline(lessons, "get_lesson_photo", R.id.lv_lesson_photo);
	}

	/** Pauses the screen and resumes it with its list request failing: no rows are left to tap. */
	private static void returnOffline(ActivityController<? extends Activity> c, String field, int id) throws Exception {
		c.pause();
		ShadowToast.reset();
		offline(field, () -> {
			c.resume();
			waitFor(() -> "网络连接异常！".equals(ShadowToast.getTextOfLatestToast()));
		});
		assertEquals(-1, count(c.get(), id));
	}

	/** Taps the add button and the item (0 camera, 1 album: a fresh album.jpg) of its dialog; returns the intent started. */
	private static Intent pick(Activity add, int which) {
		Media.picked = picture(new File(PictureUtil.getAlbumDir(), "album.jpg"), 640, 480);
		add.findViewById(R.id.btn_add_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return nextStarted(add);
	}

	private static int photos(String key, String id) {
		int n = 0;
		for (JsonElement e : server.data().getAsJsonArray("photos")) {
			n += e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(id) ? 1 : 0;
		}
		return n;
	}

	private MainActivity photoTab() {
		MainActivity main = login();
		tab(main, 2);
		return main;
	}

	private Activity photoScreen(int id) {
		MainActivity main = photoTab();
		main.findViewById(id).performClick();
		return open(nextStarted(main));
	}

	private static int count(Activity a, int id) {
		AbsListView l = a.findViewById(id);
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	private static String row(Activity a, int id, int pos) {
		AbsListView l = a.findViewById(id);
		StringBuilder sb = new StringBuilder();
		texts(l.getAdapter().getView(pos, null, l), sb);
		return sb.toString().trim();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private static Object item(Activity a, int pos) {
		return ((java.util.Map<?, ?>) ((AbsListView) a.findViewById(R.id.grid_photos)).getAdapter().getItem(pos)).get("photo");
	}

	private static <T extends Activity> T click(Activity a, int id, int pos) {
		AbsListView l = a.findViewById(id);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		return open(nextStarted(a));
	}

	private static Intent cell(Activity a, int pos) {
		AbsListView g = a.findViewById(R.id.grid_photos);
		g.getAdapter().getView(pos, null, g).performClick();
		return nextStarted(a);
	}
}
