/*
 * Lets a teacher answer a parent's question. The screen shows the question and any earlier reply
 * from the launch extras, then posts the edited reply. Send trims the text, converts it with
 * StringUtil.replace and rejects an empty result. It then posts teacherId, babyAskId, content and
 * dbtype behind a progress dialog. On success, the callback shows the server's message and
 * finishes after a two-second pause; otherwise the message is shown and the screen stays open.
 */
package com.norravia.teacher.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.common.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyQuestionReplyActivity extends Activity {
	
	private EditText txtQuestionReply = null;
	private TextView txtQuestionContent = null;
	
	private NoahApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_question_details);
		
		AppManager.getAppManager().addActivity(this);
		application = (NoahApplication) getApplication();
		txtQuestionReply = (EditText) findViewById(R.id.txt_question_reply);
		txtQuestionContent = (TextView) findViewById(R.id.txt_question_content);
		
		Button btnBack = (Button) findViewById(R.id.btn_back);
		Button btnSend = (Button) findViewById(R.id.btn_send);
		
		Intent intent = getIntent();
		// baId is the question's id and is sent as babyAskId; askContent goes through
		// StringUtil.unreplace before display, while replyContent is shown as passed in.
		final String baId = intent.getStringExtra("baId");
		final String askContent = intent.getStringExtra("askContent");
		final String replyContent = intent.getStringExtra("replyContent");
		txtQuestionContent.setText(StringUtil.unreplace(askContent));
		txtQuestionReply.setText(replyContent);
	
		//点击返回
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//点击回复
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The check on the next line runs on the trimmed, converted text, and nothing is
				// sent when it is empty.
				String info = StringUtil.replace(txtQuestionReply.getText().toString().trim());
				if ("".equals(info)){
					Toast.makeText(BabyQuestionReplyActivity.this, "请输入家长提问回复内容！", Toast.LENGTH_SHORT).show();
				} else {
					final AQuery aq = new AQuery(BabyQuestionReplyActivity.this);
					String url = AjaxUrlUtil.post_baby_question_reply;
					// These keys are the field names the request carries; teacherId and dbtype
					// come from NoahApplication.
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("teacherId", application.getTeacherId());
					params.put("babyAskId", baId);
					params.put("content", info);
					params.put("dbtype", application.getDbType());
					// Declared final so the callback can dismiss it on the failure paths below.
					final ProgressDialog dialog = new ProgressDialog(BabyQuestionReplyActivity.this);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setMessage("发送中...");
					
					System.out.println(url);
					aq.progress(dialog).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){

						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// no response body (e.g. network failure)
							if (json == null) {
								dialog.dismiss();
								Toast.makeText(BabyQuestionReplyActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
								return;
							}
							try {
								// The response must contain "result" and "message". If either is
								// missing, the JSONException handler dismisses the dialog and says so.
								String result = json.getString("result");
								// Only a result of exactly "success" closes the screen and returns
								// to the previous one.
								if ("success".equals(result)){
									Toast.makeText(BabyQuestionReplyActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e) {
									}
									
									finish();
								} else {
									// The server's message is shown, and the typed reply stays in
									// the field so the teacher can send again.
									Toast.makeText(BabyQuestionReplyActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								dialog.dismiss();
								Toast.makeText(BabyQuestionReplyActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
							}
						}					
					});
				}
			}
		});
	}

}
