/*
 * Lets the teacher write a news item for the class held in NoahApplication and post it to
 * AjaxUrlUtil.post_classnews. The send handler takes the trimmed text, runs it through
 * StringUtil.replace, and adds the teacher id, class id and dbtype from the application. The
 * callback shows the server's message and closes the screen only when the result field is
 * "success".
 */
package com.norravia.teacher.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Posts a text item to the current class's news.
 */
public class AddNewsActivity extends Activity {

	private NoahApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_news);

		// Registers with AppManager so that AppExit can finish this screen along with the rest.
		AppManager.getAppManager().addActivity(this);
		application = (NoahApplication) getApplication();
		final EditText txtNews = (EditText) findViewById(R.id.txt_news);
		Button btnBack = (Button) findViewById(R.id.btn_back);
		Button btnSend = (Button) findViewById(R.id.btn_send);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = StringUtil.replace(txtNews.getText().toString().trim());
				// The check runs after trim and replace, so text made only of spaces counts as
				// empty and nothing is sent.
				if ("".equals(content)) {
					Toast.makeText(AddNewsActivity.this, "请输入班级动态内容！", Toast.LENGTH_SHORT).show();
				} else {
					AQuery aq = new AQuery(AddNewsActivity.this);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("teacherId", application.getTeacherId());
					params.put("classId", application.getClassId());
					params.put("content", content);
					params.put("dbtype", application.getDbType());
					// The dialog cannot be cancelled, so the user cannot leave or resend until
					// AQuery dismisses it when the request ends.
					ProgressDialog dialog = new ProgressDialog(AddNewsActivity.this);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setMessage("发送中...");

					aq.progress(dialog).ajax(AjaxUrlUtil.post_classnews, params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							// AQuery passes null when the request or the JSON parse fails; the
							// screen then stays open and the typed text is kept.
							if (json == null) {
								Toast.makeText(AddNewsActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
								return;
							}
							try {
								Toast.makeText(AddNewsActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
								if ("success".equals(json.getString("result"))) {
									finish();
								}
							} catch (JSONException e) {
							}
						}
					});
				}
			}
		});
	}
}
