/*
 * Shows one baby's growth photos grouped by month, fetched from the server each time the screen
 * resumes. onCreate reads the baby id and name from the launch extras and wires the back button
 * and an add button, which opens MultiPhotoAddActivity with photoType "baby". onResume empties the
 * list and calls loadBabyPhoto. Its callback turns each JSON entry into a row map, binds a
 * BabyPhotoAdapter and attaches an item click that opens BabyPhotoDetailsActivity for that month.
 * The list field is shared by the loader and the click handler, so clicks index the rows of the
 * latest load.
 */
package com.norravia.teacher.activity;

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
import com.norravia.teacher.adapter.BabyPhotoAdapter;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyPhotoListActivity extends Activity {
	
	private ListView listBabyPhoto = null;
	private BabyPhotoAdapter listAdapter = null;
	
	private NoahApplication application;
	/**
	 * Row data for the adapter, with keys babyId, date, babyName, babyAvatar and cnt; onResume
	 * replaces it and the load callback fills it.
	 */
	private ArrayList<HashMap<String , Object>> list = null;
	private AQuery aq = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new list on every resume, so coming back from adding photos reloads the rows instead
		// of adding them a second time. The old rows leave the screen with the old list.
		list = new ArrayList<HashMap<String,Object>>();
		// Detaching the adapter clears the screen while the request runs; if the load fails, the
		// list stays empty.
		listBabyPhoto.setAdapter(null);
		loadBabyPhoto();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_photo_list);
		
		AppManager.getAppManager().addActivity(this);
		aq = new AQuery(this);
		application = (NoahApplication)getApplication();
		listBabyPhoto = (ListView) findViewById(R.id.lv_photo);
		
		// Needs launch extras, as BabyPhotoMainActivity's item click supplies; with none,
		// getExtras returns null and the next line throws.
		Bundle bundle = getIntent().getExtras();
		final String babyId = bundle.getString("babyId");
		final String babyName = bundle.getString("babyName");
		
		aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		aq.id(R.id.btn_babyphoto_add).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BabyPhotoListActivity.this, MultiPhotoAddActivity.class);
				// The same baby id and name are passed on, so the add screen knows which baby the
				// photos belong to.
				intent.putExtra("photoType", "baby");
				intent.putExtra("babyId", babyId);
				intent.putExtra("babyName", babyName);
				startActivity(intent);
			}
		});
	}
	
	//加载婴幼儿成长照片
	private void loadBabyPhoto(){
		// This reads the same extra as onCreate, which always runs before onResume, so application
		// is already set here.
		final String babyId = getIntent().getStringExtra("babyId");
		// For example, babyId "7" and db type "2" give get_baby_photo + "/7/2".
		final String strUrl = AjaxUrlUtil.get_baby_photo + "/" + babyId + "/" + application.getDbType();
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
			@Override  
			public void callback(String url, JSONObject json, AjaxStatus status) {
				System.out.println(url);
				System.out.println(json==null ? "json=null" : json.toString());  
				System.out.println("AjaxStatus==="+status.getCode());
				// Any status other than 200 shows a toast and the empty placeholder, leaving the
				// fresh list empty.
				if (status.getCode() != 200){
					Toast.makeText(BabyPhotoListActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
					aq.id(R.id.photo_null).visible();
				} else {
					try {
						// A null json, a result other than "success" or an empty array all show
						// the placeholder; a missing "result" or "list" key goes to the
						// JSONException handler, which only shows a toast.
						if (json != null && "success".equals(json.getString("result"))
								&& json.getJSONArray("list").length() > 0) {
							JSONArray jsonList = json.getJSONArray("list");
							for (int i = 0; i < jsonList.length(); i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								JSONObject jsonObj = (JSONObject) jsonList.get(i);
								map.put("babyId", babyId);
								final String date = jsonObj.getString("date");
								map.put("date", date);
								// The date needs at least six characters, because substring throws
								// otherwise and only JSONException is caught; "123456..." becomes
								// "1234年56月".
								map.put("babyName", date.substring(0, 4) + "年" + date.substring(4, 6) + "月");
								map.put("babyAvatar", jsonObj.getString("url") + "*");
								// For example, cnt "12" becomes "12张"; the avatar url reaches the
								// adapter with "*" appended.
								map.put("cnt", jsonObj.getString("cnt") + "张");
								list.add(map);
							}
							listAdapter = new BabyPhotoAdapter(BabyPhotoListActivity.this, list, aq);
							listBabyPhoto.setAdapter(listAdapter);
							aq.id(R.id.photo_null).gone();

							/**
							 * 点击项目后
							 */
							aq.id(R.id.lv_photo).itemClicked(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> l, View v,
										int position, long id) {
									Intent intent = new Intent();
									intent.setClass(BabyPhotoListActivity.this, BabyPhotoDetailsActivity.class);
									intent.putExtra("babyId", list.get(position).get("babyId").toString());
									intent.putExtra("babyName", list.get(position).get("babyName").toString());
									intent.putExtra("date", list.get(position).get("date").toString());
									startActivity(intent);
								}
							});

						} else {
							aq.id(R.id.photo_null).visible();
						}
					} catch (JSONException e) {
						Toast.makeText(BabyPhotoListActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
					}
				}
            }  
        };
        cb.url(strUrl).type(JSONObject.class);
        ProgressDialog dialog = new ProgressDialog(BabyPhotoListActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage("加载中...");
        aq.progress(dialog).ajax(cb);
	}

}
