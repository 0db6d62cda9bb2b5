/*
 * Lists the babies of the teacher's current class, each with a photo count, reloaded on every
 * resume. The request uses the class id and db type from NoahApplication. The callback maps each
 * entry to a babyId/babyName/babyAvatar/cnt row for BabyPhotoAdapter, the adapter
 * BabyPhotoListActivity also uses. Tapping a row opens BabyPhotoListActivity with that row's
 * babyId and babyName extras, which that screen reads as it is created.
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

public class BabyPhotoMainActivity extends Activity {
	
	private ListView listBaby = null;
	private BabyPhotoAdapter listAdapter = null;
	
	private NoahApplication application;
	/**
	 * Rows shown by the adapter; onResume replaces it before each load, and the click handler
	 * indexes into it.
	 */
	private ArrayList<HashMap<String , Object>> list = null;
	private AQuery aq = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is rebuilt on each resume, so counts changed on other screens show without
		// duplicate rows. The old rows leave the screen with the old list.
		list = new ArrayList<HashMap<String,Object>>();
		listBaby.setAdapter(null);
		loadBabyPhoto();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_photo);

		AppManager.getAppManager().addActivity(this);
		aq = new AQuery(this);
		application = (NoahApplication)getApplication();
		listBaby = (ListView) findViewById(R.id.lv_baby);
		
		aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	//加载婴幼儿成长照片
	private void loadBabyPhoto(){
		// For example, class id "3" and db type "2" give get_babyphoto_cnt + "/3/2".
		final String strUrl = AjaxUrlUtil.get_babyphoto_cnt + "/" + application.getClassId() + "/" + application.getDbType();
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
			@Override  
			public void callback(String url, JSONObject json, AjaxStatus status) {
				System.out.println(url);
				System.out.println(json==null ? "json=null" : json.toString());  
				System.out.println("AjaxStatus==="+status.getCode());
				// Any status other than 200 shows a toast and the placeholder, with the list left
				// empty.
				if (status.getCode() != 200){
					Toast.makeText(BabyPhotoMainActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
					aq.id(R.id.photo_null).visible();
				} else {
					try {
						// A null json, a result other than "success" or an empty array show the
						// placeholder; a missing key reaches the JSONException handler, which only
						// shows a toast.
						if (json != null && "success".equals(json.getString("result"))
								&& json.getJSONArray("list").length() > 0) {
							JSONArray jsonList = json.getJSONArray("list");
							for (int i = 0; i < jsonList.length(); i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								JSONObject jsonObj = (JSONObject) jsonList.get(i);
								map.put("babyId", jsonObj.getString("babyId"));
								map.put("babyName", jsonObj.getString("babyName"));
								map.put("babyAvatar", jsonObj.getString("babyAvatar"));
								// For example, cnt "12" is shown as "共计[12张]".
								map.put("cnt", "共计[" + jsonObj.getString("cnt") + "张]");
								list.add(map);
							}
							listAdapter = new BabyPhotoAdapter(BabyPhotoMainActivity.this, list, aq);
							listBaby.setAdapter(listAdapter);
							aq.id(R.id.photo_null).gone();

							/**
							 * 点击项目后
							 */
							aq.id(R.id.lv_baby).itemClicked(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> l, View v,
										int position, long id) {
									Intent intent = new Intent();
									intent.setClass(BabyPhotoMainActivity.this,BabyPhotoListActivity.class);
									intent.putExtra("babyId", list.get(position).get("babyId").toString());
									intent.putExtra("babyName", list.get(position).get("babyName").toString());
									startActivity(intent);
								}
							});

						} else {
							aq.id(R.id.photo_null).visible();
						}
					} catch (JSONException e) {
						Toast.makeText(BabyPhotoMainActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
					}
				}
            }  
        };
        cb.url(strUrl).type(JSONObject.class);
        ProgressDialog dialog = new ProgressDialog(BabyPhotoMainActivity.this);
        // The non-cancelable dialog stays up while AQuery runs the request, so the back key cannot
        // dismiss it.
        dialog.setCancelable(false);
        dialog.setMessage("加载中...");
        aq.progress(dialog).ajax(cb);
	}

}
