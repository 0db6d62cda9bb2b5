/*
 * Shows a class's lesson photo albums for the current date as a list, fetched again each time the
 * screen resumes. onCreate binds the back and add-photo buttons, and onResume clears the backing
 * list and adapter before calling loadLessonPhoto. That method builds a URL from the class id,
 * currentDate and db type held on the application object, then sends an AQuery request behind a
 * non-cancelable progress dialog. The callback turns each JSON entry into a map in the shared list
 * field, installs a new LessonPhotoAdapter, and wires item clicks to open the details screen with
 * that entry's lessonId. A non-200 status, a null body, a non-success result or an empty list
 * shows the photo_null placeholder instead.
 */
package com.norravia.teacher.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.adapter.LessonPhotoAdapter;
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

@SuppressLint("SimpleDateFormat")
public class LessonPhotoMainActivity extends Activity {
	private AQuery aq = null;
	private LessonPhotoAdapter listAdapter = null;
	private ListView listLessonPhoto = null; 
	/**
	 * Replaced in onResume and filled by the request callback; the item click handler reads it by
	 * position, so list index and row position must stay aligned.
	 */
	private ArrayList<HashMap<String, Object>> list = null;
	private SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Computed once when the activity object is built and never updated, so every resume queries
	 * the same day in zero-padded year-month-day form.
	 */
	private String currentDate = sdf.format(new Date());
	private NoahApplication application;
	@Override
	protected void onResume()
	{
		super.onResume();
		// A fresh list is needed because the callback only appends; reusing the old one would
		// repeat every album on each resume.
		list = new ArrayList<HashMap<String, Object>>();
		// Clears the old rows while the new request is in flight.
		listLessonPhoto.setAdapter(null);
		//默认加载系统当前日期
		loadLessonPhoto();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_lesson_photo);
		AppManager.getAppManager().addActivity(this);
		this.aq = new AQuery(this);
		application = (NoahApplication)this.getApplication(); 
		listLessonPhoto = (ListView)findViewById(R.id.lv_lesson_photo);
		
		
		// 返回事件
		aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		aq.id(R.id.btn_add_photo).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LessonPhotoMainActivity.this, MultiPhotoAddActivity.class);
				intent.putExtra("photoType", "lesson");
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 获取园内活动照片列表
	 */
	private void loadLessonPhoto()
	{
		// Path segments run base/classId/date/dbType; a null class id or db type becomes the text
		// "null" through string concatenation.
		String url = AjaxUrlUtil.get_lesson_photo + "/" +application.getClassId() + "/" + this.currentDate +"/"+application.getDbType();
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				System.out.println(url);
				System.out.println(json == null ? "json=null" :json.toString());
			    System.out.println("AjaxStatus===" + status.getCode());
			    // Any status other than 200 is treated as a network failure and shows the empty
			    // placeholder.
			    if (status.getCode() != 200) {
			    	Toast.makeText(LessonPhotoMainActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
			    	aq.id(R.id.photo_null).visible();
			    } else {
			    	try
			        {
			            if(json != null)
			            {
			                String result = json.getString("result");
			                if("success".equals(result))
			                {		
			        			// An empty array falls to the else branch below and shows the
			        			// placeholder rather than an empty list.
			        			if (json.getJSONArray("list").length() > 0) {
			        				
			        				JSONArray jsonList = json.getJSONArray("list");
		                            for (int i=0; i<jsonList.length(); i++)
		                            {
		                                HashMap<String, Object> map = new HashMap<String, Object>();
		                                JSONObject photo = (JSONObject)jsonList.get(i);
		                                map.put("lessonId", photo.getString("lessonId"));
		                                map.put("title", photo.getString("title"));
		                                map.put("date", photo.getString("date"));
		                                // Combines the date with the photo count, so an entry with
		                                // cnt "12" shows its date text followed by "(共12张)".
		                                map.put("info", photo.getString("date")+ "(共"+photo.getString("cnt")+"张)");
		                                map.put("photo", photo.getString("url"));
		                                list.add(map);
		                            }
		                            
		        					// A new adapter is built over the same list on every
		        					// successful load.
		        					listAdapter = new LessonPhotoAdapter(LessonPhotoMainActivity.this, list, aq);
		        					listLessonPhoto.setAdapter(listAdapter);
		        					
		        					aq.id(R.id.photo_null).gone();
		        					// 列表项点击事件
		        					aq.id(R.id.lv_lesson_photo).itemClicked(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> l,
												View v, int position, long id) {
											// 进入图片详细
						                	Intent intent = new Intent();
					             	    	intent.setClass(LessonPhotoMainActivity.this, LessonPhotoDetailsActivity.class);
					             	    	// The position maps straight into list, which holds
					             	    	// exactly the rows the adapter was given.
					             	    	intent.putExtra("lessonId", list.get(position).get("lessonId").toString());
					             	    	startActivity(intent);
										}
		        						
		        					});
			        				}else {
				                        aq.id(R.id.photo_null).visible();
				                    }

			                }
			                else
			                {
			                	aq.id(R.id.photo_null).visible();
			                }
			            }
			            else
			            {
			            	aq.id(R.id.photo_null).visible();
			            }
			        }
			        catch(JSONException e)
			        {
			        	Toast.makeText(LessonPhotoMainActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
			        }
			    }
			};
		};
		cb.url(url).type(JSONObject.class);
		// Handed to aq.progress so AQuery shows it for the length of the request; the back key
		// cannot dismiss it.
		ProgressDialog dialog=new ProgressDialog(this);
    	dialog.setCancelable(false); 
		dialog.setMessage("加载中...");
		aq.progress(dialog).ajax(cb);
	}
}
