/*
 * Shows a paged, pull-to-refresh list of baby leave requests for the current class, fetched as
 * JSON through AQuery. onCreate wires the back button and the refresh listener. onResume resets
 * paging and attaches a fresh adapter over the shared list field, and both paths end in loadLeave.
 * loadLeave builds the request from currentPage and pageCount, and its callback replaces or
 * appends rows in list, updates haveMore and currentPage, and ends the widget's refreshing state.
 * The adapter reads list itself, so rows are changed in place and then notifyDataSetChanged is
 * called.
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
import com.norravia.teacher.adapter.BabyLeaveAdapter;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.widget.PullToRefreshBase;
import com.norravia.teacher.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassNewsBabyLeaveActivity extends Activity {  
	/**
	 * Mode for Pull Down to Refresh: reloads the list from the first page.
	 */
	public final static int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	
	private NoahApplication application;  	
	private AQuery aq = null;
	public PullToRefreshListView leaveList = null;
	public ListView lvLeave = null;
	public BabyLeaveAdapter listAdapter = null;
	private TextView txtNoval = null;
	/**
	 * Row maps shared with the adapter, one per JSON entry, holding that entry's string fields
	 * under the JSON key names.
	 */
	public ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
	/**
	 * One-based page number to request next, reset to 1 by onResume and by pull-down refresh.
	 */
	public int currentPage = 1;
	public int pageCount = 10;
	/**
	 * While false, a pull-up gesture sends no request and only ends the refresh animation.
	 */
	public boolean haveMore = true;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen reloads from page 1, and old rows stay in list until a
		// first-page response replaces them.
		currentPage = 1;
		haveMore = true;
		listAdapter = new BabyLeaveAdapter(ClassNewsBabyLeaveActivity.this, list, aq);
		lvLeave = leaveList.getRefreshableView();   	
		lvLeave.setAdapter(listAdapter);
		loadLeave();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave);
		AppManager.getAppManager().addActivity(this);
		application = (NoahApplication) getApplication();	
		aq = new AQuery(this);  
		
		leaveList = (PullToRefreshListView)findViewById(R.id.lv_baby_leave);  
		txtNoval = (TextView)findViewById(R.id.leave_content_noval);
		
		aq.id(R.id.btn_leave_back).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClassNewsBabyLeaveActivity.this.finish();
			}
			
		});
		leaveList.setDisableScrollingWhileRefreshing(false);
		
		 leaveList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

				@Override
				public void onRefresh(int currentMode) {
					// Any mode other than MODE_PULL_DOWN_TO_REFRESH is treated as a request for
					// the next page.
					if(currentMode == MODE_PULL_DOWN_TO_REFRESH){
						currentPage = 1;
						haveMore = true;
						loadLeave();
					}else{
						if(haveMore){
							loadLeave();
						}
						else{
							// No request is made here, so the refreshing state has to be ended
							// directly.
							leaveList.onRefreshComplete();
						}
					}
				}
				
			});	
	}
	
	
	public void loadLeave()
	{	
		String replyFlag = "0";
		// With pageCount 10 and currentPage 1, the path ends in /classId/0/10/1/dbType, where "0"
		// is the reply flag.
		String url = AjaxUrlUtil.get_baby_leave+"/"+application.getClassId()+"/"+replyFlag+"/"+pageCount+"/"+currentPage+"/"+application.getDbType();
		System.out.println(url);
		
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Any status other than 200 keeps the current rows, and the empty-state text
				// appears only when page 1 was requested.
				if(status.getCode()!=200){
					Toast.makeText(ClassNewsBabyLeaveActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
					if(currentPage==1){
						txtNoval.setVisibility(TextView.VISIBLE);					
					}
					leaveList.onRefreshComplete(); 
				}
				else {
				    try {					    	
						// getString and getJSONArray throw JSONException on a missing key, which
						// reaches the catch below, and rows already added before that entry stay
						// in list while currentPage is not advanced.
						if(json!= null && "success".equals(json.getString("result")) && json.getJSONArray("list").length() > 0){
							JSONArray babyleaveList = json.getJSONArray("list");
							if(currentPage==1){
								//清除List中的旧数据，新数据替换
								list.removeAll(list);  		
							}
							// A short page marks the end. With pageCount 10, a page of 7 rows sets
							// haveMore false, while exactly 10 leaves it true and the next pull-up
							// returns an empty page that clears it in the else branch.
							if(babyleaveList.length()<pageCount){
								haveMore = false;
							}
				            for(int i=0;i<babyleaveList.length();i++){    
				            	HashMap<String,Object> map = new HashMap<String,Object>();
								JSONObject baby = (JSONObject)babyleaveList.get(i);
								map.put("blId", baby.getString("blId"));
								map.put("babyId", baby.getString("babyId"));
								map.put("babyName", baby.getString("babyName"));
								map.put("babyAvatar", baby.getString("babyAvatar"));
								map.put("blTime", baby.getString("blTime"));
								map.put("blInfo", baby.getString("blInfo"));
								map.put("blReplyFlag", baby.getString("blReplyFlag"));
								map.put("blReplyTime", baby.getString("blReplyTime"));							
								list.add(map);   
				            }
				            if(currentPage==1){
				            	leaveList.setRefreshing();
				            	txtNoval.setVisibility(TextView.GONE);
				            }
				            Toast.makeText(ClassNewsBabyLeaveActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
				            listAdapter.notifyDataSetChanged();
				    	    // Advanced only after a non-empty page, so an empty, failed or
				    	    // unparsable fetch requests the same page next time.
				    	    currentPage++;				    
						}
					   else
					   {
						    // An empty or unsuccessful first page clears old rows and shows the
						    // empty-state text, while on a later page it only stops paging.
						    if(currentPage==1){
								list.removeAll(list);   
								leaveList.setRefreshing();
					        	listAdapter.notifyDataSetChanged();
					        	txtNoval.setVisibility(TextView.VISIBLE);
							}
							else{
								Toast.makeText(ClassNewsBabyLeaveActivity.this, "无更多家长请假", Toast.LENGTH_SHORT).show();
								haveMore = false;
							}
					   }
				    } catch (JSONException e) {
				        Toast.makeText(ClassNewsBabyLeaveActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();			        
				    } finally {
				    	// Runs whether parsing succeeded or threw, so the pull gesture is released
				    	// in every 200 case.
				    	leaveList.onRefreshComplete();	
				    }
				}
			}		
		};
		cb.url(url).type(JSONObject.class);
		ProgressDialog dialog = new ProgressDialog(ClassNewsBabyLeaveActivity.this);
		dialog.setMessage("加载中...");
		aq.progress(dialog).ajax(cb);
	}
	
	/**
	 * Ends the refreshing state without touching list or the paging fields.
	 */
	public void RefreshList(){
		leaveList.onRefreshComplete();
	}

}
