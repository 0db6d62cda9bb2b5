/*
 * Shows today's health records for every child in the current class as one unpaged list loaded
 * with AQuery. onCreate sets up the back button. Each onResume swaps in a fresh list, detaches the
 * old adapter, and calls loadHealth. loadHealth requests records for the class and today's date.
 * Its callback copies each JSON entry into a map, and only then builds a TeacherHealthAdapter and
 * attaches it, toggling the empty-state text for the result.
 */
package com.norravia.teacher.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.adapter.TeacherHealthAdapter;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassNewsTeacherHealthActivity extends Activity {
	/**
     * Mode for Pull Down to Refresh: Allows the user to Pull Down to Refresh the
     * ListView.
     */
	public final static int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	
	private NoahApplication application;  
	private AQuery aq = null;  
	/**
	 * Replaced by onResume, so each visit fills a new list, and the adapter is built over
	 * whichever list is current when data arrives.
	 */
	public ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
	public TeacherHealthAdapter listAdapter = null; 
	private ListView lvHealthTeacher = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_health);
		AppManager.getAppManager().addActivity(this);
		application = (NoahApplication) getApplication();	
		aq = new AQuery(this);  
		
		lvHealthTeacher = (ListView)findViewById(R.id.lv_health_teacher);
		
		aq.id(R.id.btn_health_back).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClassNewsTeacherHealthActivity.this.finish();
			}
			
		});

	}
	
	@Override  
	protected void onResume() {  
			super.onResume();  
			// A new list on every return, so rows from the previous visit are dropped. A new
			// adapter is set once data arrives.
			list = new ArrayList<HashMap<String,Object>>();		
			// Detaching the adapter clears the screen while the request is in flight, instead of
			// showing the last visit's rows.
			lvHealthTeacher.setAdapter(null);
			loadHealth();
		}  
	
		@SuppressLint("SimpleDateFormat")
		private void loadHealth() { 
			// Formats the device's current date as year-month-day, so the request always asks for
			// today in the device's time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
			String date = df.format(new Date()); // new Date()为获取当前系统时间
			// The path is base/classId/date/dbType, and unlike the paged lists there is no page
			// number or page size.
			String url = AjaxUrlUtil.get_teacher_health+"/"+application.getClassId()+"/"+date+"/"+application.getDbType();
			System.out.println(url);
				
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
				
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if(status.getCode()!=200){
						// On network failure the empty-state text is shown.
						Toast.makeText(ClassNewsTeacherHealthActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
						aq.id(R.id.health_content_noval).visible();
					}
					else {
						try {					    	
							// An empty or unsuccessful response shows the empty-state text.
							if(json!= null && "success".equals(json.getString("result")) && json.getJSONArray("list").length() > 0){
								JSONArray teacherhealthList = json.getJSONArray("list");
	
					            for(int i=0;i<teacherhealthList.length();i++){    
					            	HashMap<String,Object> map = new HashMap<String,Object>();
									JSONObject teacher = (JSONObject)teacherhealthList.get(i);
									// Every entry must carry all eight keys, or getString throws
									// and the loop stops at that entry.
									map.put("babyId", teacher.getString("babyId"));
									map.put("babyName", teacher.getString("babyName"));							
									map.put("babyAvatar", teacher.getString("babyAvatar"));
									map.put("bhId",teacher.getString("bhId"));
									map.put("bhTime", teacher.getString("bhTime"));							
									map.put("bhInfoAm", teacher.getString("bhInfoAm"));
									map.put("bhInfoPm", teacher.getString("bhInfoPm"));
									map.put("bhFlag", teacher.getString("bhFlag"));									
									list.add(map);   
					            }
					            // The adapter is created here rather than in onResume because list
					            // only holds data after the loop, and a new adapter is made for
					            // each successful load.
					            listAdapter = new TeacherHealthAdapter(ClassNewsTeacherHealthActivity.this, list, aq);
								lvHealthTeacher.setAdapter(listAdapter);
								
								aq.id(R.id.health_content_noval).gone();
					    	    			    
							}
							else {
								aq.id(R.id.health_content_noval).visible();
							}
					    } catch (JSONException e) {
					        // A parse failure leaves the adapter unset, so rows added before the
					        // bad entry are not shown, and the empty-state text keeps whatever
					        // visibility it had.
					        Toast.makeText(ClassNewsTeacherHealthActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();			        
					    }
					}
				}		
			};
			cb.url(url).type(JSONObject.class);
			ProgressDialog dialog = new ProgressDialog(ClassNewsTeacherHealthActivity.this);
			dialog.setMessage("加载中...");
			aq.progress(dialog).ajax(cb);
			
		}
		
}
