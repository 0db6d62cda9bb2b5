/*
 * Shows the class's baby health entries for the current date in a pull-to-refresh list. onResume
 * creates a new list and adapter and calls loadHealth, which requests the day's entries and fills
 * list with one map per entry. Pulling down reloads from scratch. Pulling up requests again only
 * while haveMore is set, and since each non-empty response clears it, a pull-up after a successful
 * load just ends the refresh. currentPage only chooses between replacing the list and the
 * empty-state handling.
 */
package com.norravia.teacher.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.adapter.BabyHealthAdapter;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.widget.PullToRefreshBase;
import com.norravia.teacher.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* 功能： 宝宝健康
 */
public class ClassNewsBabyHealthActivity extends Activity {
    /**手势判断*/
    public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
    
      private NoahApplication application;
      private AQuery aq = null;
      
      /**控件*/
      private PullToRefreshListView healthList = null;
      /**
       * Public, along with list and the paging fields, so they can be reached from outside the
       * activity.
       */
      public BabyHealthAdapter listAdapter = null;
      private ListView lvHealth = null;
      
      private TextView txtNoval = null;
      
      /**分页信息*/
      public ArrayList<HashMap<String, Object>> list = null;               
      /**
       * Starts at 1 and goes up after each non-empty load. The code only distinguishes 1 from any
       * other value.
       */
      public int currentPage = 1;
      /**
       * Not read by loadHealth, and the request sends no page size.
       */
      public int pageCount = 10; 
      /**
       * Cleared after each load, as the request returns the whole day's list, or when a later
       * request comes back empty.
       */
      private boolean haveMore = true;
      
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        
        AppManager.getAppManager().addActivity(ClassNewsBabyHealthActivity.this);
        application = (NoahApplication)getApplication();
        aq = new AQuery(this);
        
        healthList = (PullToRefreshListView) findViewById(R.id.lv_baby_health);
          txtNoval = (TextView) findViewById(R.id.health_content_noval);

        // 返回
        aq.id(R.id.btn_health_back).clicked(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                ClassNewsBabyHealthActivity.this.finish();
            }
        });
        
        healthList.setDisableScrollingWhileRefreshing(false);
        healthList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(int currentMode) {
                // Resetting both currentPage and haveMore makes the next callback empty list
                // before adding, so the day's entries are replaced.
                if (currentMode == MODE_PULL_DOWN_TO_REFRESH) {
                    currentPage = 1;
                      haveMore = true;
                    loadHealth();
                } else {
                      // After a successful load haveMore is false, so a pull-up ends the refresh
                      // without a request.
                      if(haveMore)
                      {
                          loadHealth();
                      }
                      else
                      {
                          healthList.onRefreshComplete();
                      }
                }
            }
        });
        
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // 初始化列表信息
        currentPage = 1;
        // A new list each resume means the new adapter starts empty until loadHealth's callback
        // fills it.
        list = new ArrayList<HashMap<String,Object>>();
        listAdapter = new BabyHealthAdapter(this, list, aq);
        lvHealth = healthList.getRefreshableView();
        lvHealth.setAdapter(listAdapter);
        
        loadHealth();
    }
    
    public void loadHealth()
    {
        // Formats the device's current date as yyyy-MM-dd for the URL, so only that day's entries
        // are asked for.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String date = df.format(new Date());
      // The URL has no page number or page size. currentPage only decides whether the list is
      // cleared and which empty-state message applies.
      String url = AjaxUrlUtil.get_baby_health + "/" + application.getClassId() + "/" + date + "/" + application.getDbType();
        System.out.println(url);
        
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                // On a non-200 status the empty-state text appears only while currentPage is 1,
                // and the refresh is ended before returning.
                if (status.getCode() != 200) {
                    Toast.makeText(ClassNewsBabyHealthActivity.this, "网络连接异常！",
                            Toast.LENGTH_SHORT).show();
                    if (currentPage == 1) {
                        txtNoval.setVisibility(View.VISIBLE);
                    }
                    healthList.onRefreshComplete();
                    return;
                }

                try {
                        // Entries are accepted only when the JSON is present, result is "success",
                        // and "list" is non-empty. A missing key throws and is handled by the
                        // catch.
                        if (json != null && "success".equals(json.getString("result"))
                                && json.getJSONArray("list").length() > 0) {
                            JSONArray babyhealthList = json.getJSONArray("list");
                            if (currentPage == 1) {
                                list.removeAll(list);
                                System.out.println("list.size():"+list.size());
                            }

                            haveMore = false;

                            // Each entry's fields are copied under the same key names. A missing
                            // key throws partway through, and entries already added stay in the
                            // list.
                            for (int i = 0; i < babyhealthList.length(); i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                JSONObject baby = (JSONObject) babyhealthList.get(i);
                                map.put("babyId", baby.getString("babyId"));
                                map.put("babyName", baby.getString("babyName"));
                                map.put("babyAvatar", baby.getString("babyAvatar"));
                                map.put("bhtId", baby.getString("bhtId"));
                                map.put("bhtTime", baby.getString("bhtTime"));
                                map.put("bhtInfo", baby.getString("bhtInfo"));
                                map.put("bhtReplyFlag", baby.getString("bhtReplyFlag"));
                                map.put("bhtReplyTime", baby.getString("bhtReplyTime"));
                                map.put("bhtReplyContent", baby.getString("bhtReplyContent"));
                                list.add(map);
                            }

                            if (currentPage == 1) {
                                healthList.setRefreshing();
                                  txtNoval.setVisibility(View.GONE);
                            }

                            Toast.makeText(ClassNewsBabyHealthActivity.this, "加载完成",
                                    Toast.LENGTH_SHORT).show();
                            listAdapter.notifyDataSetChanged();
                            // After the first success currentPage is 2, so a later empty response
                            // shows the no-more toast rather than the empty-state text.
                            currentPage ++;
                        } else {
                            // 第一页无数据
                            if(currentPage == 1)
                            {
                                  // On an empty first load the list is emptied and the adapter
                                  // told, so no earlier rows remain behind the empty-state text.
                                  list.clear();
                                  listAdapter.notifyDataSetChanged();
                                  txtNoval.setVisibility(View.VISIBLE);
                            }
                            else   //列表有数据，没有新数据
                            {
                                Toast.makeText(ClassNewsBabyHealthActivity.this, "无更多家长嘱咐", Toast.LENGTH_SHORT).show();
                                  haveMore = false;
                            }
                        }
                } catch (JSONException e) {
                    Toast.makeText(ClassNewsBabyHealthActivity.this, "数据解析异常", Toast.LENGTH_SHORT)
                            .show();
                } finally {
                    // The refresh is ended on every path after the status check, including parse
                    // errors.
                    healthList.onRefreshComplete();
                }
            }
        };

        cb.url(url).type(JSONObject.class);

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("加载中...");
        aq.progress(dialog).ajax(cb);
    }
    
    /** 方法 -- 列表刷新*/
    public void RefreshList()
    {
        // Only ends the widget's refresh state, without loading anything.
        healthList.onRefreshComplete();
    }
}
