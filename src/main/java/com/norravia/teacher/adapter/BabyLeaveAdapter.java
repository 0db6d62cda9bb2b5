/*
 * Binds a list of leave-request maps to rows of the leave item layout and lets the teacher approve
 * a request from its row. getView fills the name, time and content, loads the avatar, and tags the
 * reply button with the request id. A click on that button builds a confirm dialog; confirming
 * posts the teacher id, request id and database type to the leave-reply URL and, on a success
 * result, makes the parent activity reload its list from page 1. The parent must be a
 * ClassNewsBabyLeaveActivity for that reload.
 */
package com.norravia.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.activity.ClassNewsBabyLeaveActivity;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.MyCustomDialog;
import com.norravia.teacher.common.NoahApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyLeaveAdapter extends BaseAdapter {
	private LayoutInflater inflater;// 装载器
	public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();// 数据集
	public Activity parentActivity = null;// 父级窗体
	public AQuery listAq = null;// 本级&父级AQuery对象
	// 应用
	private NoahApplication application;

	/**
	 * 构造函数
	 */
	public BabyLeaveAdapter(Context contex,
			ArrayList<HashMap<String, Object>> list, AQuery listAq) {
		inflater = LayoutInflater.from(contex);
		// The context is cast to Activity because the dialog and toasts are built on it; a
		// non-Activity context throws ClassCastException.
		this.parentActivity = (Activity) contex;
		this.list = list;
		this.listAq = listAq;
		application = (NoahApplication) contex.getApplicationContext();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		BabyLeaveItemHolder holder = null;
		if (convertView == null) {
			holder = new BabyLeaveItemHolder();
			// Only a fresh row is inflated and looked up; a recycled row returns its
			// BabyLeaveItemHolder from the tag.
			convertView = inflater.inflate(R.layout.activity_leave_item, null);

			holder.babyAvatar = (ImageView) convertView
					.findViewById(R.id.baby_img);
			holder.babyName = (TextView) convertView
					.findViewById(R.id.baby_name);
			holder.leaveTime = (TextView) convertView
					.findViewById(R.id.baby_leave_date);
			holder.leaveContent = (TextView) convertView
					.findViewById(R.id.baby_leave_content);
			holder.btnReply = (Button) convertView.findViewById(R.id.btn_reply);

			convertView.setTag(holder);
		} else {
			holder = (BabyLeaveItemHolder) convertView.getTag();
		}

		// Each key must map to a non-null value, or toString throws NullPointerException.
		holder.blId = list.get(position).get("blId").toString();
		holder.babyName.setText(list.get(position).get("babyName").toString());
		holder.leaveTime.setText(list.get(position).get("blTime").toString());
		holder.leaveContent.setText(list.get(position).get("blInfo").toString());

		// The shared AQuery is pointed at this row; the avatar skips the memory cache, uses the
		// file cache, falls back to image_missing and keeps a 1.0 ratio.
		AQuery aq = listAq.recycle(convertView);
		aq.id(holder.babyAvatar).image(
				AjaxUrlUtil.avatar + "/"
						+ list.get(position).get("babyAvatar").toString(),
				false, true, 0, R.drawable.image_missing, null, 0, 1.0f);

		holder.btnReply.setOnClickListener(new LeaveReplyClick());

		LeaveReplyClick btnReplyClickListener = new LeaveReplyClick();
		// The row position goes into the button id and the leave id into its tag; LeaveReplyClick
		// reads only the tag, so one listener class serves every row without capturing the
		// position.
		holder.btnReply.setId(position);
		holder.btnReply.setTag(list.get(position).get("blId").toString());
		holder.btnReply.setOnClickListener(btnReplyClickListener);

		return convertView;
	}

	/**
	 * 批准处理
	 */
	class LeaveReplyClick implements View.OnClickListener {

		/**
		 * Reads the leave id from the clicked button's tag, then builds a confirm dialog whose two
		 * buttons either submit the approval or just dismiss.
		 */
		@Override
		public void onClick(View v) {
			// 批准确认弹出
			final String babyLeaveId = v.getTag().toString();
			// The dialog is created per click and captured final so both button listeners can
			// dismiss the same instance.
			final MyCustomDialog alertDialog = new MyCustomDialog(parentActivity);

			alertDialog.setTitle("批准确认");
			alertDialog.setMessage("确定批准该请假请求吗？");
			alertDialog.setPositiveButton("确定", new View.OnClickListener() {
				@Override
				public void onClick(View adv) {
					// 提交批准回复
					AQuery aq = new AQuery(parentActivity);
					// The request carries the current teacher id and database type from the
					// application along with the leave id taken from the tag.
					String url = AjaxUrlUtil.post_baby_leave_reply;
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("teacherId", application.getTeacherId());
					params.put("babyLeaveId", babyLeaveId);
					params.put("dbtype", application.getDbType());
					aq.ajax(url, params, JSONObject.class,
							new AjaxCallback<JSONObject>() {
								@Override
								public void callback(String url,
										JSONObject json, AjaxStatus status) {

									// Only an HTTP 200 reply is handled; any other code leaves the
									// dialog open and shows nothing.
									if (status.getCode() == 200) {
										try {
											// On a "success" result the parent's page counter is
											// reset to 1 before loadLeave so the list is fetched
											// from the start, then the dialog closes and the
											// server message is shown; any other result leaves the
											// dialog open.
											if ("success".equals(json
													.getString("result"))) {
												// 重新加载列表
												((ClassNewsBabyLeaveActivity) parentActivity).currentPage = 1;
												((ClassNewsBabyLeaveActivity) parentActivity)
														.loadLeave();
												alertDialog.dismiss();
												Toast.makeText(parentActivity,
														json.getString("message"),
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (JSONException e) {
											// A reply lacking the "result" or "message" key lands
											// here and shows the failure toast.
											Toast.makeText(parentActivity,
													"家长请假回复失败！",
													Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
				}
			});

			alertDialog.setNegativeButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel only dismisses; no request is sent.
					alertDialog.dismiss();
				}
			});
		}
	}
}
