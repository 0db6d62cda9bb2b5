/*
 * Shows a paged, pull-to-refresh list of parents' questions for the current teacher and class,
 * loaded as JSON with AQuery. onCreate hooks up the back button and the refresh listener. onResume
 * resets paging, binds a new adapter to the shared list, and starts the first load. loadQuestion
 * requests the page in currentPage. Its callback clears list on page 1, appends each entry as a
 * map, lowers hasMore on a short or empty page, increments currentPage after rows arrive, and ends
 * the refreshing state.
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
import com.norravia.teacher.adapter.BabyQuestionAdapter;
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

public class ClassNewsBabyQuestionActivity extends Activity {
	/**
     * Mode for Pull Down to Refresh: Allows the user to Pull Down to Refresh the
     * ListView.
     */
	public final static int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	/**
     * Mode for Pull Up to Refresh: Allows the user to Pull Up to Refresh the
     * ListView.
     */
	public final static int MODE_PULL_UP_TO_REFRESH = 0x2;
	
	private NoahApplication application;  
	private AQuery aq = null;  
	private PullToRefreshListView questionList = null; 
	public BabyQuestionAdapter listAdapter = null; 
	private ListView lvQuestion = null;
	private TextView txtNoval = null;
	
	/**
	 * Backing data for BabyQuestionAdapter, which is given this same list object, so it must be
	 * mutated rather than reassigned.
	 */
	public ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
    	/**
    	 * Next page to request, counted from 1 and increased by one after each non-empty page.
    	 */
    	public int currentPage = 1;
    	public int pageCount = 10;
    	/**
    	 * Set false once the server returns fewer than pageCount rows or an empty later page, and
    	 * restored by onResume and pull-down refresh.
    	 */
    	private boolean hasMore = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		
		AppManager.getAppManager().addActivity(this);
		application = (NoahApplication) getApplication();	
		aq = new AQuery(this);  
		
		questionList = (PullToRefreshListView)findViewById(R.id.lv_baby_question);  
		txtNoval = (TextView)findViewById(R.id.question_content_noval);
		
		aq.id(R.id.btn_question_back).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClassNewsBabyQuestionActivity.this.finish();
			}
			
		});
		
		questionList.setDisableScrollingWhileRefreshing(false);
		
		 questionList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

				@Override
				public void onRefresh(int currentMode) {
					if(currentMode == MODE_PULL_DOWN_TO_REFRESH){
						currentPage = 1;
						hasMore = true;
						loadQuestion();
					}else{
						// When no pages remain, the refresh animation is stopped without a
						// request.
						if(hasMore){
							loadQuestion();
						}
						else{
							questionList.onRefreshComplete();
						}
					}
				}
				
			});
	}
	
	@Override  
	protected void onResume() {  
		super.onResume();  
		currentPage = 1;
		hasMore = true;
		// A new adapter is created on every resume but wraps the same list, so rows from the last
		// visit show until page 1 reloads.
		listAdapter = new BabyQuestionAdapter(ClassNewsBabyQuestionActivity.this, list, aq);
		lvQuestion = questionList.getRefreshableView();   	
		lvQuestion.setAdapter(listAdapter);		
		loadQuestion();	    		
	}
	
	private void loadQuestion() { 
		String replyFlag = "0";
		// Unlike the leave list, the teacher id comes before the class id, so with pageCount 10 on
		// page 2 the path ends in /teacherId/classId/0/10/2/dbType.
		String url = AjaxUrlUtil.get_baby_question+"/"+application.getTeacherId()+"/"+application.getClassId()+"/"+replyFlag+"/"+pageCount+"/"+currentPage+"/"+application.getDbType();
		System.out.println(url);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {		
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Non-200 responses leave list and paging unchanged, and only a failed first page
				// shows the empty-state text.
				if(status.getCode()!=200){
					Toast.makeText(ClassNewsBabyQuestionActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
					if(currentPage==1){
						txtNoval.setVisibility(TextView.VISIBLE);
					}
					questionList.onRefreshComplete(); 
				}
				else {
				    try {					    	
						// A JSONException from a missing "result", "list" or entry key skips to
						// the catch, so currentPage stays put and the same page is requested
						// again.
						if(json!= null && "success".equals(json.getString("result")) && json.getJSONArray("list").length() > 0){
							JSONArray babyquestionList = json.getJSONArray("list");
							if(currentPage==1){
								//清除List中的旧数据，新数据替换
								list.removeAll(list);   
								System.out.println("list.size():"+list.size());
							}
							// For example, 4 rows against pageCount 10 sets hasMore false, and
							// later pull-ups then only end the animation.
							if(babyquestionList.length()<pageCount){
								hasMore = false;
							}
				            for(int i=0;i<babyquestionList.length();i++){    
				            	HashMap<String,Object> map = new HashMap<String,Object>();
								JSONObject baby = (JSONObject)babyquestionList.get(i);
								map.put("baId", baby.getString("baId"));
								map.put("babyId", baby.getString("babyId"));
								map.put("babyName", baby.getString("babyName"));	
								map.put("babyAvatar", baby.getString("babyAvatar"));
								map.put("baTimeAsk", baby.getString("baTimeAsk"));
								map.put("baContentAsk", baby.getString("baContentAsk"));
								map.put("baTimeReply", baby.getString("baTimeReply"));
								map.put("baContentReply", baby.getString("baContentReply"));
								map.put("baStatus", baby.getString("baStatus"));
								list.add(map);   
				            }
				            // Hides the empty-state text once the first page has rows.
				            if(currentPage==1){
				            	questionList.setRefreshing();
				            	txtNoval.setVisibility(TextView.GONE);
				            }	
				            Toast.makeText(ClassNewsBabyQuestionActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
				            listAdapter.notifyDataSetChanged();
				    	    currentPage++;				    
						}
					   else
					   {
						    // An empty or unsuccessful reply on page 1 empties list and shows the
						    // empty-state text, and on later pages it turns paging off with a
						    // toast.
						    if(currentPage==1){
								list.removeAll(list);   
					        	questionList.setRefreshing();
								listAdapter.notifyDataSetChanged();
					        	txtNoval.setVisibility(TextView.VISIBLE);
							}
							else{
								Toast.makeText(ClassNewsBabyQuestionActivity.this, "无更多家长提问", Toast.LENGTH_SHORT).show();
								hasMore = false;
							}
					   }
				    } catch (JSONException e) {
				        Toast.makeText(ClassNewsBabyQuestionActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();			        
				    } finally {
				    	// Ends the refreshing state after both success and parse failure.
				    	questionList.onRefreshComplete();	
				    }
				}
			}		
		};
		cb.url(url).type(JSONObject.class);
		ProgressDialog dialog = new ProgressDialog(ClassNewsBabyQuestionActivity.this);
		dialog.setMessage("加载中...");
		aq.progress(dialog).ajax(cb);
		
	}
		
}
