/*
 * Drives the baby news screens against the loopback school server: the feed on main tab 1, one
 * baby's own page, and the full-size picture pager. Each test signs in through tab1() or a helper
 * built on it, acts by tapping and typing, then polls with waitFor until the screen or the
 * server's JSON shows the result, because replies arrive off the main thread. The row helpers turn
 * a newsId into its index in the activity's data list and lay out that row to get its
 * NewsListItemHolder. The comment helpers then reach comment and reply lines inside that holder.
 */
package com.norravia.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norravia.teacher.activity.BabyNewsActivity;
import com.norravia.teacher.activity.ImagePagerActivity;
import com.norravia.teacher.activity.MainActivity;
import com.norravia.teacher.adapter.NewsListItemHolder;
import com.norravia.teacher.common.PictureUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 16 to 21: baby news feeds, comments and praise, one baby's page, voice notes, pictures full size. */
public class BabyNewsTest extends AppTestCase {
	/**
	 * Opens on the class feed: its first page holds ten rows, and its button carries the chosen
	 * colour.
	 */
	@Test
	public void feedsPageByTenAndFollowTheChoice() {
		MainActivity main = tab1();
		View my = main.findViewById(R.id.btn_baby_news_my), cls = main.findViewById(R.id.btn_baby_news_class);
		// The colour that marks the chosen feed button; my and cls should hold it in turn.
		int chosen = main.getResources().getColor(R.color.my_news_btn_normal);
		assertEquals(10, main.list.size());
		assertEquals(chosen, color(cls));
		pull(feed(main), false);
		// The second page adds three rows, so 13 in all; a page under ten marks the end.
		waitFor(() -> main.list.size() == 13);
		pull(feed(main), false); // the short page ended paging: no request for page 3
		settle();
		assertEquals("加载完成", ShadowToast.getTextOfLatestToast());
		// Switching to "my" news replaces the rows instead of appending to them: 3 rows with
		// exactly these ids.
		my.performClick();
		waitFor(() -> main.list.size() == 3);
		assertEquals(List.of("21", "26", "27"), ids(main.list));
		assertEquals(chosen, color(my));
		assertFalse(chosen == color(cls));
	}

	/**
	 * Switching to another class and back must not leave the old class's rows on screen.
	 */
	@Test
	public void emptyFeedLeavesNoRowsOfTheOtherFeed() {
		MainActivity main = tab1();
		// Tab 3 holds the class chooser; item 1 of its dialog picks the second class.
		tab(main, 3);
		main.findViewById(R.id.btn_choose_class).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tab(main, 1);
		waitFor(() -> main.findViewById(R.id.baby_news_noval).getVisibility() == View.VISIBLE);
		// Only the two extra rows remain, the count that tab1() adds on top of the data list.
		assertEquals(2, feed(main).getCount());
	}

	/**
	 * offline() points the class feed URL at a closed port, so the first load fails; tapping the
	 * class button after the URL is restored must load normally.
	 */
	@Test
	public void failedFirstPageThenGoodOneShowsTheRows() throws Exception {
		MainActivity main = login();
		offline("get_baby_news_class", () -> {
			tab(main, 1);
			waitFor(() -> "网络连接异常！".equals(ShadowToast.getTextOfLatestToast()));
		});
		main.findViewById(R.id.btn_baby_news_class).performClick();
		// Ten data rows plus the list's two extra rows show that the adapter caught up after the
		// failure.
		waitFor(() -> main.list.size() == 10 && feed(main).getCount() == 12);
	}

	/**
	 * The order matters: the comment must exist before the reply to it, and the reply must exist
	 * before the comment is deleted.
	 */
	@Test
	public void commentReplyPraiseAndDeleteInTab1() {
		MainActivity main = tab1();
		row(main, "23").btnComment.performClick();
		main.findViewById(R.id.edit_news_btn_pre).performClick(); // the emoji grid
		send(main, "好可爱");
		waitFor(() -> line(row(main, "23"), 0, 0).equals("王老师:好可爱"));
		assertFalse(main.findViewById(R.id.emojicons).isShown()); // closed with the comment bar
		send(main, commentView(row(main, "23"), 0, 0), "谢谢");
		waitFor(() -> line(row(main, "23"), 0, 1).equals("王老师:谢谢"));
		assertEquals("谢谢", comment("23", 0).getAsJsonArray("replys").get(0).getAsJsonObject().get("replyInfo").getAsString());
		NewsListItemHolder h = row(main, "23");
		h.btnPraise.performClick();
		waitFor(() -> "赞(1)".equals(h.praiseCount.getText().toString()));
		// The server stores the praise with pid "1", the signed-in teacher.
		assertEquals("1", news("23").getAsJsonArray("praises").get(0).getAsJsonObject().get("pid").getAsString());
		confirm(commentView(row(main, "23"), 0, 0));
		waitFor(() -> "删除评论成功！".equals(ShadowToast.getTextOfLatestToast())); // tab 1 keeps the row until reload
		// Deletion is checked on the server, because tab 1 still shows the row.
		assertEquals(null, comment("23", 0));
	}

	@Test
	public void commentWithNetworkDownKeepsTheText() throws Exception {
		MainActivity main = tab1();
		BabyNewsActivity baby = babyPage(main, "21");
		offline("post_babynews_comment", () -> {
			for (Activity a : List.of(main, baby)) {
				// Clearing toasts each round keeps the wait from passing on the previous
				// activity's toast.
				ShadowToast.reset();
				send(a, row(a, "21").btnComment, "好可爱");
				waitFor(() -> "网络连接异常！".equals(ShadowToast.getTextOfLatestToast()));
				// A failed send must leave the typed text in the box so it can be sent again.
				assertEquals("好可爱", ((TextView) a.findViewById(R.id.edit_news_txt_info)).getText().toString());
			}
		});
	}

	@Test
	public void babyPageShowsHeaderAndThatBabysNews() throws Exception {
		BabyNewsActivity baby = babyPage(tab1(), "27");
		assertEquals("小芳", ((TextView) baby.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(List.of("27", "33"), ids(baby.list));
		ImageView header = baby.findViewById(R.id.img);
		// The header counts as loaded only when its bitmap is as wide as the server's stored file,
		// not when it is just any drawable.
		int width = javax.imageio.ImageIO.read(new File("stubs/server/files/upload/img_app/app1.jpg")).getWidth();
		waitFor(() -> header.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == width);
		((ViewGroup) row(baby, "27").newsImgContent.getChildAt(0)).getChildAt(0).performClick();
		// The pager gets the full URL of the tapped picture, built on the server URL exactly as
		// given here.
		assertEquals(server.url() + "/upload/class//c2.jpg", nextStarted(baby).getStringArrayExtra("images")[0]);
	}

	/**
	 * Reply index 2 means comment 0 of news 21 already had one reply; deleting the new reply
	 * leaves two lines again.
	 */
	@Test
	public void commentReplyAndDeleteOnOneBabysPage() {
		BabyNewsActivity baby = babyPage(tab1(), "21");
		assertEquals(List.of("21", "24", "30"), ids(baby.list));
		send(baby, row(baby, "30").btnComment, "吃得真好");
		waitFor(() -> line(row(baby, "30"), 0, 0).equals("王老师:吃得真好"));
		send(baby, commentView(row(baby, "21"), 0, 0), "加油");
		waitFor(() -> line(row(baby, "21"), 0, 2).equals("王老师:加油"));
		confirm(commentView(row(baby, "21"), 0, 2));
		waitFor(() -> ((ViewGroup) row(baby, "21").newsComments.getChildAt(0)).getChildCount() == 2);
		assertEquals(1, comment("21", 0).getAsJsonArray("replys").size());
		confirm(commentView(row(baby, "30"), 0, 0));
		waitFor(() -> row(baby, "30").newsComments.getChildCount() == 0);
		assertEquals(null, comment("30", 0));
	}

	@Test
	public void voiceNoteIsDownloadedAndPlayedAndAFailedOnePlaysNothing() {
		AtomicInteger written = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
		// News 25 is pointed at a voice file that the test expects to fail to download.
		news("25").addProperty("newsVoice", "upload/voice/none.spx");
		MainActivity main = tab1();
		// Voice notes are cached under the public Music directory, in noah.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "noah");
		row(main, "25").btnVoice.performClick();
		settle();
		// The failed note writes no audio and leaves no partial file behind.
		assertEquals(0, written.get());
		assertFalse(new File(dir, "none.spx").exists());
		row(main, "24").btnVoice.performClick();
		waitFor(() -> written.get() > 0);
		assertTrue(new File(dir, "v24.spx").length() > 0);
	}

	@Test
	public void thumbnailOpensPagerOverAllPictures() {
		ImagePagerActivity pager = pager();
		com.viewpagerindicator.HackyViewPager pages = pager.findViewById(R.id.pager);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		assertEquals(1, (int) ReflectionHelpers.getField(pager.findViewById(R.id.indicator), "mCurrentPage"));
		String[] urls = pager.getIntent().getStringArrayExtra("images");
		// Waits until the tapped picture is in the disc cache and both neighbour pages are laid
		// out with an image.
		waitFor(() -> ImageLoader.getInstance().getDiscCache().get(urls[1]).exists() && pages.getChildCount() == 3
				&& ((ImageView) pages.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
		// Switches page without animation; the indicator must follow to page 2.
		pages.setCurrentItem(2, false);
		waitFor(() -> (int) ReflectionHelpers.getField(pager.findViewById(R.id.indicator), "mCurrentPage") == 2);
		pager.findViewById(R.id.btn_goback).performClick();
		assertTrue(pager.isFinishing());
	}

	@Test
	public void saveWritesTheAlbumFileOnce() throws Exception {
		ImagePagerActivity pager = pager();
		pager.findViewById(R.id.img_save).performClick();
		waitFor(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		File saved = new File(PictureUtil.getAlbumDir(), "bn23b.jpg");
		assertTrue(saved.length() > 0);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		assertEquals(saved.getAbsolutePath(), sent.get(sent.size() - 1).getData().getPath());
		// Replacing the file's contents with a marker shows whether the second save rewrites it.
		Files.writeString(saved.toPath(), "kept");
		ShadowToast.reset();
		pager.findViewById(R.id.img_save).performClick();
		waitFor(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		assertEquals("kept", Files.readString(saved.toPath()));
		// No new broadcast: the scan intent count is the same as after the first save.
		assertEquals(sent.size(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}

	/**
	 * Signs in, opens tab 1, and waits until the list's count is two above the data list's size,
	 * meaning its adapter matches the data.
	 */
	private static MainActivity tab1() {
		MainActivity main = login();
		tab(main, 1);
		waitFor(() -> main.list.size() > 0 && feed(main).getCount() == main.list.size() + 2);
		return main;
	}

	/**
	 * The main feed and the baby page use different list ids.
	 */
	private static ListView feed(Activity a) {
		return a.findViewById(a instanceof MainActivity ? R.id.lv_baby_news_list : R.id.lv_news);
	}

	/** The holder of the laid-out row showing the news. */
	private static NewsListItemHolder row(Activity a, String newsId) {
		// Reads ids from whichever activity is given; the index found there is passed to row() for
		// layout.
		List<HashMap<String, Object>> list = a instanceof MainActivity ? ((MainActivity) a).list : ((BabyNewsActivity) a).list;
		return (NewsListItemHolder) row(feed(a), ids(list).indexOf(newsId)).getTag();
	}

	private static TextView commentView(NewsListItemHolder h, int comment, int line) {
		return (TextView) ((ViewGroup) h.newsComments.getChildAt(comment)).getChildAt(line);
	}

	private static String line(NewsListItemHolder h, int comment, int line) {
		// Returns "" while the comment is not drawn yet, so waitFor can poll without the
		// getChildAt call failing.
		TextView t = h.newsComments.getChildCount() > comment ? commentView(h, comment, line) : null;
		return t == null ? "" : t.getText().toString();
	}

	/** Taps the view that opens the edit bar, types and sends. */
	private static void send(Activity a, View opener, String text) {
		opener.performClick();
		send(a, text);
	}

	/** Long-presses the view and confirms in MyCustomDialog. */
	private static void confirm(View v) {
		v.performLongClick();
		confirm();
	}

	private static BabyNewsActivity babyPage(MainActivity main, String newsId) {
		// Tapping the baby's picture in a row opens that baby's page.
		row(main, newsId).babyImg.performClick();
		Intent next = nextStarted(main);
		assertEquals(BabyNewsActivity.class.getName(), next.getComponent().getClassName());
		BabyNewsActivity baby = open(next);
		// The page counts as ready once its data is loaded and its list has an adapter.
		waitFor(() -> baby.list.size() > 0 && feed(baby).getAdapter() != null);
		return baby;
	}

	/** Opens the second picture of news 23 (three pictures) from tab 1. */
	private static ImagePagerActivity pager() {
		MainActivity main = tab1();
		((ViewGroup) row(main, "23").newsImgContent.getChildAt(0)).getChildAt(1).performClick();
		ImagePagerActivity pager = open(nextStarted(main));
		assertNotNull(pager);
		return pager;
	}

	private static int color(View v) {
		// Works only for backgrounds that are a ColorDrawable; any other kind throws
		// ClassCastException.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static JsonObject news(String id) {
		return find("babyNews", "newsId", id);
	}

	private static JsonObject comment(String newsId, int i) {
		// Returns null when fewer than i + 1 comments remain, which lets the tests check
		// deletions.
		var c = news(newsId).getAsJsonArray("comments");
		return c.size() > i ? c.get(i).getAsJsonObject() : null;
	}
}
