/*
 * Shows the photos of one lesson in a grid. onCreate reads the "lessonId" extra, sets the title
 * and back button, then loadPhotos requests the photo list for the application's class, this
 * lesson and the database type. Each returned entry becomes a map of a "cut" photo URL and its id,
 * and the maps feed a new LessonPhotoDetailsAdapter bound to the grid. A blocking progress dialog
 * is shown until the response arrives.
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
import com.norravia.teacher.adapter.LessonPhotoDetailsAdapter;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* @類描述 活动相册明细页
 */

public class LessonPhotoDetailsActivity extends Activity {

    private LessonPhotoDetailsAdapter listAdapter;
    private NoahApplication application;
    private AQuery aq = null;

    /**
     * Stays "" until onCreate reads the extra, and loadPhotos uses it in the request path.
     */
    private String lessonId = "";// 活动id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_photo_details);
        AppManager.getAppManager().addActivity(this);
        application = (NoahApplication)getApplication();
        aq = new AQuery(this);

        // The Intent must carry extras with "lessonId"; a missing key gives null, which ends up as
        // "null" in the URL.
        lessonId = getIntent().getExtras().getString("lessonId");

        aq.id(R.id.tv_title).text("活动相册详细");
        aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LessonPhotoDetailsActivity.this.finish();
            }
        });

        loadPhotos();
    }

    private void loadPhotos() {
        // <base>/:classId/:lessonId/:dbType
        String url = AjaxUrlUtil.get_lessonphoto_details+"/"
                     +application.getClassId()+"/"
                     +lessonId+"/"
                     +application.getDbType();
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                System.out.println(url);
                System.out.println(json == null ? "json=null" : json.toString());
                System.out.println("AjaxStatus===" + status.getCode());
                // Any status other than 200 only shows a toast; the grid keeps no adapter.
                if (status.getCode() != 200) {
                    Toast.makeText(LessonPhotoDetailsActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // A non-success result or an empty list leaves the grid unset with no
                        // message; a missing key throws and is caught below.
                        if (json != null && "success".equals(json.getString("result"))
                            && json.getJSONArray("list").length() > 0) {
                            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                            JSONArray jsonList = json.getJSONArray("list");
                                for (int i=0;i<jsonList.length();i++) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    JSONObject photo = (JSONObject)jsonList.get(i);
                                    // Photos are served from the "/cut/" path of the class image
                                    // base, so a url value of "a.jpg" becomes base + "/cut/a.jpg".
                                    map.put("photo", AjaxUrlUtil.baby_class_img+"/cut/"+photo.getString("url"));
                                    map.put("id", photo.getString("id"));
                                    list.add(map);
                            }
                            // A new adapter is built from the full list and replaces any earlier
                            // one on the grid.
                            listAdapter = new LessonPhotoDetailsAdapter(LessonPhotoDetailsActivity.this, list, aq);
                            aq.id(R.id.grid_photos).adapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(LessonPhotoDetailsActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        cb.url(url).type(JSONObject.class);
        ProgressDialog dialog = new ProgressDialog(LessonPhotoDetailsActivity.this);
        // The dialog cannot be cancelled, so the grid stays blocked until the request finishes.
        dialog.setCancelable(false);
        dialog.setMessage("加载中...");
        aq.progress(dialog).ajax(cb);
    }
}
