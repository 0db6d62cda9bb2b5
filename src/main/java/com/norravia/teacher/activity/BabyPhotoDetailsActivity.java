/*
 * Shows, in a grid, the photos of one baby taken on the date passed in the intent extras, loading
 * the list once when the screen opens. The server's photo paths are turned into image URLs and
 * handed to the grid adapter.
 */
package com.norravia.teacher.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.adapter.BabyPhotoDetailsAdapter;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyPhotoDetailsActivity extends Activity {

	private NoahApplication application;
	private AQuery aq = null;
	/**
	 * babyId and date come from the intent extras and are placed in the request URL with the
	 * database type.
	 */
	private String babyId = "",date="";
	private BabyPhotoDetailsAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_photo_details);

		AppManager.getAppManager().addActivity(this);

		application = (NoahApplication) getApplication();
		aq = new AQuery(this);
		Bundle bundle = getIntent().getExtras();
		babyId = bundle.getString("babyId");
		String babyName = bundle.getString("babyName");
		date = bundle.getString("date");
		aq.id(R.id.tv_title).text(babyName);

		aq.id(R.id.btn_back).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadPhotos();
	}

	private void loadPhotos() {

		String url = AjaxUrlUtil.get_babyphoto_details + "/" + babyId + "/" + date+"/"+application.getDbType();

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				System.out.println(url);
				System.out.println(json == null ? "json=null" : json.toString());
				System.out.println("AjaxStatus===" + status.getCode());
				// A status other than 200 only shows a toast; the grid stays empty.
				if (status.getCode() != 200) {
					Toast.makeText(BabyPhotoDetailsActivity.this, "网络连接异常！",Toast.LENGTH_SHORT).show();
				} else {
					try {
						if (json != null
								&& "success".equals(json.getString("result"))) {
							// A successful but empty list leaves the grid without an adapter.
							if (json.getJSONArray("list").length() > 0) {
								
								ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
								JSONArray jsonList = json.getJSONArray("list");
								for (int i = 0; i < jsonList.length(); i++) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									JSONObject photo = (JSONObject) jsonList.get(i);
									// Each photo URL is the class image base, then "/cut/", then
									// the server's relative path.
									map.put("photo", AjaxUrlUtil.baby_class_img+"/cut/"+photo.getString("url"));
									list.add(map);
								}
								listAdapter = new BabyPhotoDetailsAdapter(BabyPhotoDetailsActivity.this,list, aq);
								aq.id(R.id.grid_photos).adapter(listAdapter);
								listAdapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						Toast.makeText(BabyPhotoDetailsActivity.this, "数据解析异常",Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		cb.url(url).type(JSONObject.class);
		final ProgressDialog dialog = new ProgressDialog(this);
		// Not cancelable, so the user waits for the request to end before leaving the screen.
		dialog.setCancelable(false);
		dialog.setMessage("加载中...");
		aq.progress(dialog).ajax(cb);
	}
}
