package com.norravia.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norravia.teacher.activity.BabyHealthReplyActivity;
import com.norravia.teacher.activity.BabyQuestionReplyActivity;
import com.norravia.teacher.activity.ClassNewsBabyHealthActivity;
import com.norravia.teacher.activity.ClassNewsBabyLeaveActivity;
import com.norravia.teacher.activity.ClassNewsBabyQuestionActivity;
import com.norravia.teacher.activity.ClassNewsTeacherHealthActivity;
import com.norravia.teacher.activity.MainActivity;
import com.norravia.teacher.activity.TeacherHealthReplyActivity;
import com.norravia.teacher.adapter.BabyLeaveItemHolder;
import com.norravia.teacher.common.NoahApplication;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 15: parents' questions, leave requests, parents' and teacher's health notes. */
public class ParentsAndHealthTest extends AppTestCase {
	@Test
	public void questionsPageAndReply() {
		find("asks", "baId", "42").addProperty("baStatus", "4");
		ActivityController<ClassNewsBabyQuestionActivity> c = openFrom(login(), R.id.baby_question_layout, ClassNewsBabyQuestionActivity.class);
		ClassNewsBabyQuestionActivity q = c.get();
		ListView lv = q.findViewById(R.id.lv_baby_question);
		waitFor(() -> q.list.size() == 10);
		pull(lv, false);
		waitFor(() -> q.list.size() == 12);
		for (int i = 0; i < 12; i++) {
			Button b = (Button) row(lv, i).findViewById(R.id.btn_reply);
			String st = (String) q.list.get(i).get("baStatus");
			assertEquals(st.equals("0") ? "回复" : st.equals("1") ? "已审核" : st.equals("4") ? "" : "待审核", b.getText().toString());
			assertEquals(!st.equals("1") && !st.equals("4"), b.isEnabled());
		}
		View v = q.listAdapter.getView(0, null, lv);
		q.listAdapter.getView(1, v, lv); // status 4 in the row that showed a 回复 button
		assertFalse(v.findViewById(R.id.btn_reply).isEnabled());
		assertEquals("3", q.list.get(11).get("baStatus"));
		int toasts = ShadowToast.shownToastCount();
		pull(lv, false); // the last page was short: no request
		settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(12, q.list.size());
		c.pause().resume(); // back on the list: page 1, then the next pages again
		waitFor(() -> q.list.size() == 10);
		pull(lv, false);
		waitFor(() -> q.list.size() == 12);
		pull(lv, true);
		waitFor(() -> q.list.size() == 10);

		assertEquals("41", q.list.get(0).get("baId"));
		row(lv, 0).findViewById(R.id.btn_reply).performClick();
		BabyQuestionReplyActivity r = open(nextStarted(q));
		assertEquals("小明今天午饭吃得怎么样?", ((TextView) r.findViewById(R.id.txt_question_content)).getText().toString());
		send(r, R.id.txt_question_reply, " ");
		assertEquals("请输入家长提问回复内容！", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());
		send(r, R.id.txt_question_reply, "吃得很好");
		waitFor(r::isFinishing);
		JsonObject ask = find("asks", "baId", "41");
		assertEquals("2", ask.get("baStatus").getAsString());
		assertEquals("吃得很好", ask.get("baContentReply").getAsString());
		c.pause().resume();
		waitFor(() -> q.list.size() == 10 && "2".equals(q.list.get(0).get("baStatus")));
		assertEquals("待审核", ((Button) row(lv, 0).findViewById(R.id.btn_reply)).getText().toString());
	}

	@Test
	public void leaveApprovalReloads() {
		ClassNewsBabyLeaveActivity a = openFrom(login(), R.id.baby_leave_layout, ClassNewsBabyLeaveActivity.class).get();
		waitFor(() -> a.list.size() == 10);
		assertEquals("61", a.list.get(0).get("blId"));
		leaveButton(a.leaveList).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.my_custom_dialog_negative).performClick();
		settle();
		assertFalse(d.isShowing());
		assertEquals("0", find("leaves", "blId", "61").get("blReplyFlag").getAsString());

		leaveButton(a.leaveList).performClick();
		Dialog ok = ShadowDialog.getLatestDialog();
		confirm();
		waitFor(() -> !ok.isShowing() && "62".equals(a.list.get(0).get("blId")));
		assertEquals("1", find("leaves", "blId", "61").get("blReplyFlag").getAsString());
		assertEquals(10, a.list.size());
		assertTrue(a.list.stream().noneMatch(m -> "61".equals(m.get("blId"))));
	}

	@Test
	public void parentsHealthNoteReply() {
		ClassNewsBabyHealthActivity a = openFrom(login(), R.id.baby_health_layout, ClassNewsBabyHealthActivity.class).get();
		ListView lv = a.findViewById(R.id.lv_baby_health);
		waitFor(() -> a.list.size() == 4);
		int i = a.list.stream().map(m -> m.get("bhtId")).toList().indexOf("81");
		assertEquals("[81, 82, 83, 84]", a.list.stream().map(m -> m.get("bhtId")).sorted().toList().toString());
		row(lv, i).findViewById(R.id.btn_reply).performClick();
		BabyHealthReplyActivity r = open(nextStarted(a));
		assertEquals("小明有点咳嗽，请午饭后提醒他吃药", ((TextView) r.findViewById(R.id.txt_health_info)).getText().toString());
		send(r, R.id.txt_health_reply, "");
		assertEquals("请输入回复内容！", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());
		send(r, R.id.txt_health_reply, "好的，会提醒");
		waitFor(r::isFinishing);
		JsonObject h = find("healthTips", "bhtId", "81");
		assertEquals("1", h.get("bhtReplyFlag").getAsString());
		assertEquals("好的，会提醒", h.get("bhtReplyContent").getAsString());
		for (int n = 0; n < 6; n++) {
			JsonObject more = h.deepCopy();
			more.addProperty("bhtId", "7" + n);
			server.data().getAsJsonArray("healthTips").add(more);
		}
		pull(lv, true);
		waitFor(() -> a.list.size() == 10);
		pull(lv, false); // the whole day came in one reply: nothing more to add
		settle();
		assertEquals(10, a.list.size());
	}

	@Test
	public void teacherHealthNotes() throws Exception {
		ActivityController<ClassNewsTeacherHealthActivity> c = openFrom(login(), R.id.teacher_health_layout, ClassNewsTeacherHealthActivity.class);
		ClassNewsTeacherHealthActivity a = c.get();
		ListView lv = a.findViewById(R.id.lv_health_teacher);
		waitFor(() -> a.listAdapter != null);
		assertEquals(6, lv.getCount());
		assertEquals("", a.list.get(4).get("bhId")); // 小军 has no note today
		row(lv, 4).findViewById(R.id.btn_am_reply).performClick();
		TeacherHealthReplyActivity r = open(nextStarted(a));
		assertEquals("上午嘱咐", ((TextView) r.findViewById(R.id.tv_health_reply)).getText().toString());
		send(r, R.id.txt_health_reply, " ");
		assertEquals("请输入嘱咐内容！", ShadowToast.getTextOfLatestToast());
		send(r, R.id.txt_health_reply, "多喝水");
		waitFor(r::isFinishing);

		row(lv, 1).findViewById(R.id.btn_pm_reply).performClick();
		r = open(nextStarted(a));
		assertEquals("下午嘱咐", ((TextView) r.findViewById(R.id.tv_health_reply)).getText().toString());
		send(r, R.id.txt_health_reply, "午睡 很好");
		waitFor(r::isFinishing);
		assertEquals("午睡 很好", find("healths", "bhId", "92").get("bhInfoPm").getAsString());
		assertEquals(5, server.data().getAsJsonArray("healths").size());

		c.pause().resume();
		waitFor(() -> a.list.size() == 6 && !"".equals(a.list.get(4).get("bhId")));
		assertEquals("多喝水", ((TextView) row(lv, 4).findViewById(R.id.teacher_health_am_content)).getText().toString());
		assertEquals("午睡 很好", ((TextView) row(lv, 1).findViewById(R.id.teacher_health_pm_content)).getText().toString());
		row(lv, 1).findViewById(R.id.btn_pm_reply).performClick();
		TeacherHealthReplyActivity again = open(nextStarted(a));
		assertEquals("午睡 很好", ((TextView) again.findViewById(R.id.txt_health_reply)).getText().toString());
		offline("post_teacher_health_reply", () -> {
			send(again, R.id.txt_health_reply, "午睡很好");
			waitFor(() -> "网络连接异常！".equals(ShadowToast.getTextOfLatestToast()));
		});
		assertFalse(again.isFinishing());
	}

	@Test
	public void noLeavesInClass2() {
		MainActivity main = login();
		((NoahApplication) main.getApplication()).setClassId("2");
		ClassNewsBabyLeaveActivity a = openFrom(main, R.id.baby_leave_layout, ClassNewsBabyLeaveActivity.class).get();
		waitFor(() -> a.findViewById(R.id.leave_content_noval).getVisibility() == View.VISIBLE);
		assertEquals(0, a.list.size());
	}

	@Test
	public void networkFailureShowsToast() throws Exception {
		offline("get_baby_question", () -> {
			ClassNewsBabyQuestionActivity q = openFrom(login(), R.id.baby_question_layout, ClassNewsBabyQuestionActivity.class).get();
			waitFor(() -> "网络连接异常！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, q.findViewById(R.id.question_content_noval).getVisibility());
			assertEquals(0, q.list.size());
		});
	}

	private static Button leaveButton(ListView lv) {
		return ((BabyLeaveItemHolder) row(lv, 0).getTag()).btnReply;
	}

	private static void send(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
		a.findViewById(R.id.btn_send).performClick();
	}
}
