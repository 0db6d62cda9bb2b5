/*
 * Tests the class news screen opened from tab 0: paging and reloads, posting through
 * AddNewsActivity, comments, replies, praise, deletes gated by the account's rights, knowledge
 * articles, the emoji picker and the picture pager. news(acc, rows) signs in, opens the screen,
 * keeps its ActivityController in ctl so tests can pause, stop and resume it, and waits for the
 * first page. h() builds a fresh row through classNewsAdapter for a newsId, and line() reaches
 * comment and reply text inside that row. Server-side effects are checked by reading classNews
 * from server.data().
 */
package com.norravia.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norravia.teacher.activity.AddNewsActivity;
import com.norravia.teacher.activity.ClassNewsActivity;
import com.norravia.teacher.adapter.ClassNewsItemHolder;
import com.norravia.teacher.common.AjaxUrlUtil;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 11: class news list, post, comment, reply, praise, delete, knowledge, emoji. */
public class ClassNewsTest extends AppTestCase {
	/**
	 * Set by each news(acc, rows) call; lifecycle steps such as pause().resume() act on the screen
	 * it opened.
	 */
	private ActivityController<ClassNewsActivity> ctl;

	@Test
	public void listPagesDrawsKindsAndReloads() {
		// Checks how each kind of news is drawn: title prefix for pinned, suffix for pending
		// review, three album pictures, knowledge text, behaviour icon and knowledge link.
		ClassNewsActivity a = news("wang", 10);
		assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), ids(a.list));
		assertTrue(h(a, "1").txtTitle.getText().toString().startsWith("王老师\r\n【置顶】"));
		assertTrue(h(a, "3").txtTitle.getText().toString().endsWith("【待审核】"));
		assertEquals(3, ((ViewGroup) h(a, "4").imgContent.getChildAt(0)).getChildCount());
		assertEquals("和爸爸妈妈一起种一盆植物，每天记录它的生长", h(a, "5").txtContent.getText().toString());
		assertEquals(R.drawable.behave_good, shadowOf(h(a, "6").imgBehave.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, h(a, "7").txtKnowledge.getVisibility());

		pull(a.plvNews, false);
		waitFor(() -> a.list.size() == 14);
		// The second page's four rows are appended in the server's order, not sorted by id.
		assertEquals(List.of("12", "11", "13", "14"), ids(a.list).subList(10, 14));
		ShadowToast.reset();
		pull(a.plvNews, false); // the short page ended paging: nothing is asked
		// The toast shows at once because no request is made; the settle then checks that the list
		// still holds 14.
		assertEquals("无更多动态", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(14, a.list.size());
		ctl.pause().resume(); // back on the list: page 1, then the next pages again
		waitFor(() -> a.list.size() == 10);
		pull(a.plvNews, false);
		waitFor(() -> a.list.size() == 14);

		pull(a.plvNews, true);
		waitFor(() -> a.list.size() == 10 && "加载完成".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void fullLastPageThenNoMore() {
		// Keeps exactly ten news items, so the first page is full and paging cannot stop on a
		// short page; the next pull must still end with the no-more toast and ten rows.
		server.data().getAsJsonArray("classNews").asList().removeIf(n -> n.getAsJsonObject().get("newsId").getAsInt() > 10);
		ClassNewsActivity a = news("wang", 10);
		pull(a.plvNews, false);
		waitFor(() -> "无更多动态".equals(ShadowToast.getTextOfLatestToast()) && a.list.size() == 10);
	}

	@Test
	public void networkFailureShowsToast() throws Exception {
		offline("get_classnews", () -> {
			// Passing -1 skips the row wait, since a failed load never gets rows.
			ClassNewsActivity a = news("wang", -1);
			waitFor(() -> "网络连接异常！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, a.findViewById(R.id.txt_class_news_noval).getVisibility());
		});
	}

	@Test
	public void postShowsOnReturn() {
		ClassNewsActivity a = news("wang", 10);
		a.findViewById(R.id.btn_class_news_edit).performClick();
		// Posting starts AddNewsActivity for a result with request code 1 and type classnews.
		var started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals("classnews", started.intent.getStringExtra("newsType"));
		// Stops the list as the system would while the post screen is on top, so
		// restart().resume() below reloads it.
		ctl.pause().stop();
		AddNewsActivity add = open(started.intent);
		add.findViewById(R.id.btn_send).performClick();
		// An empty post only shows a toast; the screen stays open.
		assertEquals("请输入班级动态内容！", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.txt_news)).setText("明天穿运动鞋");
		add.findViewById(R.id.btn_send).performClick();
		waitFor(add::isFinishing);
		JsonObject n = find("classNews", "title", "明天穿运动鞋");
		// The stored post carries the teacher, kind and class ids shown here.
		assertEquals("1/1/1", n.get("tId").getAsString() + "/" + n.get("dataKind").getAsString() + "/" + n.get("classId").getAsString());

		ctl.restart().resume();
		// After reloading, the new post sits at index 1, below the pinned news at 0.
		waitFor(() -> ids(a.list).indexOf(n.get("newsId").getAsString()) == 1); // under the pinned one
	}

	@Test
	public void commentAndReplyShowInPlace() {
		ClassNewsActivity a = news("wang", 10);
		h(a, "2").btnComment.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.edit_news_layout).getVisibility());
		// Text made only of spaces is rejected just like empty text.
		send(a, "  ");
		assertEquals("请输入文字信息!", ShadowToast.getTextOfLatestToast());
		send(a, "真棒");
		// News 2 had two comments, so the new one is child 2.
		waitFor(() -> h(a, "2").newsComments.getChildCount() == 3);
		assertEquals("王老师:真棒", line(a, "2", 2, 0).getText().toString());
		JsonObject stored = last(news("2").getAsJsonArray("comments"));
		assertEquals("真棒", stored.get("commentInfo").getAsString());

		// Tapping a comment line turns the bar into a reply to it.
		line(a, "2", 2, 0).performClick();
		send(a, "谢谢");
		waitFor(() -> ((ViewGroup) h(a, "2").newsComments.getChildAt(2)).getChildCount() == 2);
		assertEquals("王老师 回复 :谢谢", line(a, "2", 2, 1).getText().toString());
		assertEquals("谢谢", last(stored.getAsJsonArray("replys")).get("replyInfo").getAsString());
	}

	@Test
	public void failedCommentKeepsText() throws Exception {
		ClassNewsActivity a = news("wang", 10);
		h(a, "8").btnComment.performClick();
		// Removing the news on the server makes the comment post fail with the server's error
		// text, seen here as the toast.
		server.data().getAsJsonArray("classNews").remove(news("8")); // gone meanwhile
		send(a, "收到了");
		waitFor(() -> "no newsId 8".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("收到了", ((EditText) a.findViewById(R.id.edit_news_txt_info)).getText().toString());
		// A network failure must keep the text too.
		offline("post_classnews_comment", () -> {
			send(a, "收到了");
			waitFor(() -> "网络连接异常！".equals(ShadowToast.getTextOfLatestToast()));
		});
		assertEquals("收到了", ((EditText) a.findViewById(R.id.edit_news_txt_info)).getText().toString());
	}

	@Test
	public void praiseToggles() {
		// The first tap takes away the teacher's praise: the icon goes back to praise_normal and
		// two praises remain. The second tap adds it back at the end with pid 1.
		ClassNewsItemHolder row = h(news("wang", 10), "2");
		row.btnPraise.performClick();
		waitFor(() -> "赞(2)".equals(row.praiseCount.getText().toString()));
		assertEquals(R.drawable.praise_normal, shadowOf(row.btnPraise.getDrawable()).getCreatedFromResId());
		assertEquals(2, row.praiseImgs.getChildCount());
		assertEquals(2, news("2").getAsJsonArray("praises").size());
		row.btnPraise.performClick();
		waitFor(() -> "赞(3)".equals(row.praiseCount.getText().toString()));
		assertEquals(3, row.praiseImgs.getChildCount());
		assertEquals("1", last(news("2").getAsJsonArray("praises")).get("pid").getAsString());
	}

	@Test
	public void deleteNewsCommentAndReply() {
		ClassNewsActivity a = news("wang", 10);
		assertTrue(h(a, "2").txtTitle.performLongClick()); // another's, rights[17] is '1'
		// News 3 is deleted through the AlertDialog's positive button, and the server's data is
		// checked for its id.
		h(a, "3").txtTitle.performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ids(a.list).contains("3"));
		assertFalse(server.data().toString().contains("\"newsId\":\"3\""));

		line(a, "2", 0, 0).performLongClick();
		confirm();
		waitFor(() -> h(a, "2").newsComments.getChildCount() == 1);
		assertFalse(news("2").toString().contains("\"103\""));

		line(a, "1", 0, 1).performLongClick();
		confirm();
		waitFor(() -> ((ViewGroup) h(a, "1").newsComments.getChildAt(0)).getChildCount() == 1);
		assertFalse(news("1").toString().contains("\"151\""));
	}

	@Test
	public void rightsOffOffersNoDeleteOnOthers() {
		// For an account without the delete right, a long press on someone else's news is not
		// handled and opens no dialog: the latest dialog is still the loading one.
		ClassNewsActivity a = news("li", 10);
		var loading = ShadowDialog.getLatestDialog();
		assertFalse(h(a, "1").txtTitle.performLongClick());
		assertEquals(loading, ShadowDialog.getLatestDialog());
		assertTrue(h(a, "2").txtTitle.performLongClick());
	}

	@Test
	public void recycledRowKeepsNoListenerOfAnotherKind() {
		// getView is called with a row built for another kind, as the list recycles rows: the
		// album row must lose the long-press handler, and the plain news row must lose the click
		// handler left from the knowledge row.
		ClassNewsActivity a = news("wang", 10);
		View v = a.classNewsAdapter.getView(ids(a.list).indexOf("2"), null, a.plvNews);
		a.classNewsAdapter.getView(ids(a.list).indexOf("4"), v, a.plvNews); // photo album
		assertFalse(((ClassNewsItemHolder) v.getTag()).txtTitle.performLongClick());
		v = a.classNewsAdapter.getView(ids(a.list).indexOf("7"), null, a.plvNews);
		a.classNewsAdapter.getView(ids(a.list).indexOf("1"), v, a.plvNews); // ordinary news
		assertFalse(((ClassNewsItemHolder) v.getTag()).txtTitle.performClick());
	}

	@Test
	public void knowledgeShowsArticle() {
		// The article view loads the server's HTML for id 1, with a base URL aimed at the
		// knowledge endpoint.
		ClassNewsActivity a = news("wang", 10);
		h(a, "7").txtKnowledge.performClick();
		Intent next = nextStarted(a);
		assertEquals("1", next.getStringExtra("id"));
		WebView wv = open(next).findViewById(R.id.webview_knowledge);
		waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
		var page = shadowOf(wv).getLastLoadDataWithBaseURL();
		assertEquals(server.data().getAsJsonObject("knowledge").get("1").getAsString(), page.data);
		assertTrue(page.baseUrl.startsWith(server.url() + "/baby!knowledge.do?id=1&dbtype="));
	}

	@Test
	public void emojiAtCursorAndBackspace() {
		ClassNewsActivity a = news("wang", 10);
		h(a, "2").btnComment.performClick();
		a.findViewById(R.id.edit_news_btn_pre).performClick();
		View picker = a.findViewById(R.id.emojicons);
		assertEquals(View.VISIBLE, picker.getVisibility());
		GridView grid = firstOf(picker, GridView.class);
		EditText box = a.findViewById(R.id.edit_news_txt_info);
		box.setText("ab");
		// With the cursor after "a", each emoji goes in at the cursor in tap order.
		box.setSelection(1);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		assertEquals("a🐶🐺b", box.getText().toString());
		// Backspace removes the whole emoji before the cursor, a two-char surrogate pair, and not
		// just one char.
		firstOf(picker, Button.class).performClick(); // backspace
		assertEquals("a🐶b", box.getText().toString());
		a.findViewById(R.id.edit_news_btn_add).performClick();
		waitFor(() -> h(a, "2").newsComments.getChildCount() == 3);
		// Sending hides the picker together with the comment bar.
		assertFalse(picker.isShown()); // closed with the comment bar
		assertEquals("a🐶b", last(news("2").getAsJsonArray("comments")).get("commentInfo").getAsString());
		assertEquals("王老师:a🐶b", line(a, "2", 2, 0).getText().toString());
	}

	@Test
	public void picturesOpenPagerAtTapped() {
		// Tapping album picture 2 passes all three class-image URLs and index 2.
		ClassNewsActivity a = news("wang", 10);
		((ViewGroup) h(a, "4").imgContent.getChildAt(0)).getChildAt(2).performClick();
		Intent next = nextStarted(a);
		assertTrue(next.getComponent().getClassName().endsWith(".ImagePagerActivity"));
		String c = AjaxUrlUtil.baby_class_img;
		assertEquals(List.of(c + "/c1.jpg", c + "/c2.jpg", c + "/c3.jpg"), List.of(next.getStringArrayExtra("images")));
		assertEquals(2, next.getIntExtra("image_index", -1));
		((ViewGroup) h(a, "1").imgContent.getChildAt(0)).getChildAt(1).performClick();
		next = nextStarted(a);
		assertEquals(AjaxUrlUtil.teacher_news_img + "/1/n1b.jpg", next.getStringArrayExtra("images")[1]);
		assertEquals(1, next.getIntExtra("image_index", -1));
	}

	/** Signs acc in, opens class news from tab 0, waits for the rows. */
	private ClassNewsActivity news(String acc, int rows) {
		// Each call replaces ctl, so a test works on the screen that was opened last.
		ctl = openFrom(signIn(acc).get(), R.id.class_news_layout, ClassNewsActivity.class);
		// A negative rows value returns at once without waiting.
		waitFor(() -> rows < 0 || ctl.get().list.size() == rows);
		return ctl.get();
	}

	private static JsonObject news(String id) {
		return find("classNews", "newsId", id);
	}

	private static ClassNewsItemHolder h(ClassNewsActivity a, String id) {
		// Builds a fresh row from the adapter with no view to reuse: it reflects the current data,
		// and clicks act on the handlers set on that new view.
		return (ClassNewsItemHolder) a.classNewsAdapter.getView(ids(a.list).indexOf(id), null, a.plvNews).getTag();
	}

	/** Line j (0 the comment, then its replies) of comment i under the item. */
	private static TextView line(ClassNewsActivity a, String id, int i, int j) {
		return (TextView) ((ViewGroup) h(a, id).newsComments.getChildAt(i)).getChildAt(j);
	}

	private static <T extends View> T firstOf(View v, Class<T> type) {
		// Depth-first search that stops once v is of the type; returns the first match found in
		// child order, or null.
		for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = firstOf(((ViewGroup) v).getChildAt(i), type);
			if (t != null) {
				return t;
			}
		}
		return type.isInstance(v) ? type.cast(v) : null;
	}

	private static JsonObject last(JsonArray a) {
		// Throws on an empty array, so callers use it only where an entry was just added.
		return a.get(a.size() - 1).getAsJsonObject();
	}
}
