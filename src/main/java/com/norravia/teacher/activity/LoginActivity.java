/*
 * Signs a teacher in and loads the session data onto the shared application object. onCreate
 * resets the "login" flag in the "data" preferences to "no", prefills account and password when
 * both were saved, and wires the login button. Login posts the account, password, device, app
 * version name and any current class id. A success reply sets "login" to "yes", and copies
 * teacher, first class, full class list, garden and db type into NoahApplication. It then saves or
 * clears the remembered credentials according to the checkbox, opens MainActivity and closes
 * itself; the back key exits the whole app through AppManager.
 */
package com.norravia.teacher.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.norravia.teacher.R;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.ClassUtil;
import com.norravia.teacher.common.NoahApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Replaced with a fresh instance on every Login call.
	 */
	private AQuery aq;
	private NoahApplication application;
	private CheckBox chkRemember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		AppManager.getAppManager().addActivity(this);
		aq = new AQuery(this);
		
		application = (NoahApplication)this.getApplication(); 
		
		final EditText userAcc = (EditText) findViewById(R.id.txt_user_acc);
		final EditText userPwd = (EditText) findViewById(R.id.txt_user_pwd);
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		this.chkRemember = (CheckBox) findViewById(R.id.chk_remember);
		
		SharedPreferences sp = getSharedPreferences("data",MODE_PRIVATE);   
		// The flag is forced to "no" whenever this screen is created, so it reads "yes" only after
		// a later successful reply.
		SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE).edit();
		sharedata.putString("login", "no");
		sharedata.commit();
		// Prefill happens only when both stored values are non-empty; the checkbox is ticked so
		// the next login keeps remembering them.
		if(!"".equals(sp.getString("acc", "")) &&  !"".equals(sp.getString("pwd", "")))
		{
			userAcc.setText(sp.getString("acc", ""));
			userPwd.setText(sp.getString("pwd", ""));
			chkRemember.setChecked(true);
		}
			
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank fields only become focusable in touch mode and no request is sent; the
				// check trims, but the values sent below are not trimmed.
				if ("".equals(userAcc.getText().toString().trim())) {
					userAcc.setFocusableInTouchMode(true);
				} else if ("".equals(userPwd.getText().toString().trim())) {
					userPwd.setFocusableInTouchMode(true);
				} else {
					Login(userAcc.getText().toString(), userPwd.getText().toString());
				}
			}
		});
	}
	
	/**
	 * 教师登陆
	 */
	private void Login(final String userAcc, final String userPwd) {
		this.aq = new AQuery(this);
		String url = AjaxUrlUtil.login_url; 
		System.out.println(url);
		String localVerName = "";		
		try {
			// If the package name is not found, the version parameter stays an empty string.
			localVerName = this.getPackageManager().getPackageInfo("com.norravia.teacher", 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("acc", userAcc);
		params.put("pwd", userPwd);
		params.put("device", "Android");
		params.put("version", localVerName);
		// A null class id is sent as an empty string.
		params.put("classId", application.getClassId()==null ? "" : application.getClassId());
		final ProgressDialog dialog=new ProgressDialog(this); 
		dialog.setMessage("验证中...");
		this.aq.progress(dialog).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A non-200 status only shows a toast; nothing is written to the application or
				// preferences.
				if(status.getCode() != 200)
				{
					Toast.makeText(LoginActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
				}
				else
				{					
					try
					{
						String result = json.getString("result");
						if ("success".equals(result)) {
							//写入检测状态
							SharedPreferences.Editor sharedata = LoginActivity.this.getSharedPreferences("data", MODE_PRIVATE).edit();
							sharedata.putString("login", "yes");
			                sharedata.commit();
			                
			                //得到传递过来的数据
			                JSONObject teacherJson = json.getJSONObject("teacher");
			                JSONArray classList = json.getJSONArray("class");
			                JSONObject gardenJson = json.getJSONObject("garden");
			                String dbtype = json.getString("dbtype");
			                
			                application.setTeacherId(teacherJson.getString("id"));
			                application.setTeacherName(teacherJson.getString("name"));
			                application.setTeacherAvatar(teacherJson.getString("avatar"));
			                application.setTeacherRight(teacherJson.getString("right"));
			                application.setTeacherTip(teacherJson.getString("tip"));
			                application.setTeacherAcc(userAcc);
			                application.setTeacherPwd(userPwd);
			                
			                // The first class becomes the current class; an empty "class" array
			                // makes getJSONObject(0) throw, landing in the catch after the teacher
			                // fields are already set.
			                JSONObject classJson0 = classList.getJSONObject(0); 
			                application.setClassId(classJson0.getString("id"));
			                application.setClassName(classJson0.getString("name"));
			                
			                Gson gson = new Gson();
			                List<ClassUtil> classStrs =new ArrayList<ClassUtil>();
			                for (int i = 0; i < classList.length(); i++)
			                {            
			                	JSONObject classJson = classList.getJSONObject(i);
				                ClassUtil c = new ClassUtil();
				                c.setClassId(classJson.getString("id"));
				                c.setClassName(classJson.getString("name"));
				                classStrs.add(c);
			                }
			                // The complete class list is stored as one JSON string serialized by
			                // Gson from ClassUtil objects.
			                application.setClassArray(gson.toJson(classStrs));
			                
			                application.setGardenName(gardenJson.getString("name"));
			                application.setGardenCity(gardenJson.getString("city"));
			                application.setModule(gardenJson.getString("module"));
			                application.setCommentType(gardenJson.getString("comment"));
			                application.setDbType(dbtype);
			                
			                // Blank values written in the else branch make onCreate skip the
			                // prefill next time.
			                if(chkRemember.isChecked())
			                {
			                	sharedata = LoginActivity.this.getSharedPreferences("data", MODE_PRIVATE).edit();
			                	sharedata.putString("acc", userAcc);
			                	sharedata.putString("pwd", userPwd);	
			                	sharedata.commit();
			                }
			                else
			                {
			                	sharedata = LoginActivity.this.getSharedPreferences("data", MODE_PRIVATE).edit();
			                	sharedata.putString("acc", "");
			                	sharedata.putString("pwd", "");	
			                	sharedata.commit();
			                }
			                
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							// Finishing here keeps the back key in MainActivity from returning to
							// the login screen.
							LoginActivity.this.finish();
						} else {
							Toast.makeText(LoginActivity.this, "用户名或密码错误！", Toast.LENGTH_SHORT).show();
						}
					}
					catch(JSONException e)
					{
						// The dialog is dismissed explicitly on a parse error.
						dialog.dismiss();
						Toast.makeText(LoginActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * 捕获返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and the whole app is closed through AppManager instead of just
		// this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AppManager.getAppManager().AppExit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
