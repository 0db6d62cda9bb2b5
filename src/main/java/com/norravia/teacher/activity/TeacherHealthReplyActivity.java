/*
 * Lets a teacher edit and send a morning or afternoon instruction note for a child's health
 * record. The intent extras babyId, bhId, bhKind and info seed the screen: bhKind "0" gives the
 * morning title and any other value the afternoon one. The saved info is shown after
 * StringUtil.unreplace. Send applies StringUtil.replace to the trimmed text, rejects an empty
 * result, and posts it together with the teacher, class and db type from NoahApplication. A
 * success reply shows the server message and closes the screen; otherwise the message is shown and
 * the screen stays open.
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

public class TeacherHealthReplyActivity extends Activity {
	
	private NoahApplication application; 
	private TextView tvHealthReply = null;
	private EditText txtHealthReply = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.teacher_health_details);
		AppManager.getAppManager().addActivity(this);
		application = (NoahApplication)this.getApplication();
		tvHealthReply = (TextView)findViewById(R.id.tv_health_reply);
		txtHealthReply = (EditText)findViewById(R.id.txt_health_reply);
		Button btnBack = (Button)findViewById(R.id.btn_back);
		Button btnSend = (Button)findViewById(R.id.btn_send);
		
		final String babyId = getIntent().getStringExtra("babyId");
		// bhId and bhKind are later used through equals, so the caller must supply both extras.
		final String bhId= getIntent().getStringExtra("bhId");
		final String bhKind = getIntent().getStringExtra("bhKind");
		String savedInfo = getIntent().getStringExtra("info");
		
		tvHealthReply.setText(bhKind.equals("0") ? "上午嘱咐" : "下午嘱咐");
		txtHealthReply.setText(StringUtil.unreplace(savedInfo));

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Emptiness is checked after the replace step, not on the raw input.
				final String info = StringUtil.replace(txtHealthReply.getText().toString().trim());
				if("".equals(info))
				{
					Toast.makeText(TeacherHealthReplyActivity.this, "请输入嘱咐内容！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					final AQuery aq = new AQuery(TeacherHealthReplyActivity.this);
					String url = AjaxUrlUtil.post_teacher_health_reply;
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("teacherId", application.getTeacherId());          
					params.put("classId",application.getClassId());
					params.put("babyId", babyId);
					// An empty bhId is sent as the literal text "null".
					params.put("bhId", bhId.equals("") ? "null" : bhId);
					params.put("info", info);		
					params.put("bhKind", bhKind);
					// Always sent as "0" from this screen.
					params.put("isChkMsg", "0");		
					params.put("dbtype", application.getDbType());
					final ProgressDialog dialog=new ProgressDialog(TeacherHealthReplyActivity.this); 
					// Neither the back key nor a touch outside can close the dialog while the
					// request runs.
					dialog.setCancelable(false);    
					dialog.setCanceledOnTouchOutside(false);
					dialog.setMessage("发送中...");
					System.out.println(url);
					aq.progress(dialog).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
				        public void callback(String url, JSONObject json, AjaxStatus status) {
				        	// A null body is treated as a network error whatever the status code.
				        	if(json == null)
				        	{
				        		Toast.makeText(TeacherHealthReplyActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
				        		return;
				        	}
				        	try
				            {
				               
				                String result = json.getString("result");
				                if("success".equals(result))
				                {
				                	Toast.makeText(TeacherHealthReplyActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
				                	try{
					                	// Waits two seconds before finish(); an interruption is
					                	// ignored and finish still runs.
					                	Thread.sleep(2000);
				                	}catch (InterruptedException ex){
				                		
				                	};
				                	finish();
				                }
				                else
				                {
				                	Toast.makeText(TeacherHealthReplyActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
				                }
				            }
				            catch(JSONException e)
				            {
				            	// The dialog is dismissed explicitly on a parse error.
				            	dialog.dismiss();
				            	Toast.makeText(TeacherHealthReplyActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
				            }
				        }
				    });
				}
			}
		});
	}
}
