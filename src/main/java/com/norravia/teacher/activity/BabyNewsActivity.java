/*
 * Shows one baby's news feed as a pull-to-refresh list under a square header photo, and lets the
 * teacher post comments and replies through an input bar that switches between the soft keyboard
 * and an emoji panel. Startup runs in a fixed order: LoadListView() fetches the baby's image name,
 * LoadListView(String) adds the header and attaches the adapter, and BindingList loads pages of
 * ten into the shared list. Each pull then loads the next page while haveMore is true. showEdit
 * records the target of a post, the submit button sends it, and the reply callback inserts the
 * returned JSON into the matching row so the adapter can redraw without a reload.
 */
package com.norravia.teacher.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.adapter.NewsListAdapter;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.common.StringUtil;
import com.norravia.teacher.emojicon.EmojiconEditText;
import com.norravia.teacher.emojicon.EmojiconGridFragment;
import com.norravia.teacher.emojicon.EmojiconsFragment;
import com.norravia.teacher.emojicon.emoji.Emojicon;
import com.norravia.teacher.widget.PullToRefreshBase;
import com.norravia.teacher.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyNewsActivity extends FragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener,EmojiconsFragment.OnEmojiconBackspaceClickedListener{

	private NoahApplication application;
	private AQuery aq;
	public RelativeLayout lvNewsLayout=null;
	public PullToRefreshListView lvNews=null;
	public NewsListAdapter newsListAdapter=null;
	/**
	 * One map per news item, filled by BindingList; the "comments" value is the server's JSONArray
	 * itself, so the submit callback can append to it in place and the adapter picks up the
	 * change.
	 */
	public ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
	private String babyId="",babyName="";
	/**
	 * Page number sent with the next request; reset to 1 by LoadListView(String) and advanced only
	 * after a non-empty page arrives.
	 */
	public int currentPage = 1;
	private boolean haveMore = true;
	/**
	 * Static, so every instance of this activity shares it; true while the input bar is open, and
	 * the list touch listeners use it to close the bar.
	 */
	public static boolean editIsShow = false;
	private LinearLayout editNewsLayout=null;
	private ImageButton btnShowEmoji=null;
	private EmojiconEditText txtNews=null;
	private Button btnAddNews=null;
	/**
	 * Filled by showEdit: addType picks the endpoint on submit, nId is sent for "comment", and cId
	 * is sent for any other type.
	 */
	private String addType = "",nId="",cId="";
	/**
	 * Stays null until showEdit first runs, which is why hideEdit checks it before use.
	 */
	private InputMethodManager imm = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_news);
				AppManager.getAppManager().addActivity(this);
		application=(NoahApplication)getApplication();
		aq=new AQuery(this);
		Bundle bundle = getIntent().getExtras();
		babyId=bundle.getString("babyId");
		babyName=bundle.getString("babyName");
		aq.id(R.id.txt_title).text(babyName);
		lvNewsLayout=(RelativeLayout)findViewById(R.id.lv_news_layout);
		editNewsLayout=(LinearLayout)findViewById(R.id.edit_news_layout);
		btnShowEmoji=(ImageButton)findViewById(R.id.edit_news_btn_pre);
		txtNews=(EmojiconEditText)findViewById(R.id.edit_news_txt_info);
		// Touching the text field swaps the emoji panel for the keyboard; returning false lets the
		// field still take focus and place the cursor.
		txtNews.setOnTouchListener(new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isEmojiShow = false;
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txtNews, InputMethodManager.SHOW_FORCED);
				findViewById(R.id.emojicons).setVisibility(View.GONE);
				return false;
			}
		});
		btnShowEmoji.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// isEmojiShow tracks which input is visible, so each tap flips between the emoji
				// panel and the keyboard.
				if(!isEmojiShow){
					isEmojiShow = true;
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtNews.getWindowToken(), 0);
					findViewById(R.id.emojicons).setVisibility(View.VISIBLE);
				}else{
					isEmojiShow = false;
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(txtNews, InputMethodManager.SHOW_FORCED);
					findViewById(R.id.emojicons).setVisibility(View.GONE);
				}
				
			}
		});
		// Puts the emoji grid into the emojicons container; its clicks come back through
		// onEmojiconClicked and onEmojiconBackspaceClicked.
		setEmojiconFragment(false);
		btnAddNews=(Button)findViewById(R.id.edit_news_btn_add);
		lvNews=(PullToRefreshListView)findViewById(R.id.lv_news);
		newsListAdapter=new NewsListAdapter(this,list,aq,"BabyNewsActivity");
		lvNews.setDisableScrollingWhileRefreshing(false);
		lvNews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {//刷新时执行
		   @Override
		   public  void onRefresh(int currentMode) {
			   // Once a short or empty page has cleared haveMore, a pull only ends the refresh
			   // animation without a request.
			   if(haveMore){//还有记录时加载下一页
				   BindingList(10);
			   }else{
				   lvNews.onRefreshComplete();
			   }
		   }
		});
		
		lvNewsLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the touch still reaches the list for scrolling after the bar
				// closes.
				if(editIsShow){
					hideEdit();
				}
				return false;
			}
		});
		lvNews.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(editIsShow){
					hideEdit();
				}
				return false;
			}
		});
		
		
		aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Starts the chain that ends in the first BindingList call.
		LoadListView();
		btnAddNews.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Text that is empty after trimming is rejected before any request.
				if("".equals(txtNews.getText().toString().trim())){
					Toast.makeText(BabyNewsActivity.this, "请输入文字信息!", Toast.LENGTH_SHORT).show();
				}else{
					String txtInput = StringUtil.replace(txtNews.getText().toString().trim());
					try{
						aq = new AQuery(BabyNewsActivity.this);
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("tid",application.getTeacherId());
						params.put("info",txtInput);
						String url = "";
						// Any addType other than "comment" is sent as a reply to the comment in
						// cId.
						if("comment".equals(addType)){
							url = AjaxUrlUtil.post_babynews_comment;
							params.put("nid",nId);
						}else{
							url = AjaxUrlUtil.post_babynews_reply;
							params.put("cid",cId);
						}
						params.put("dbtype",application.getDbType());
						final ProgressDialog dialog = new ProgressDialog(BabyNewsActivity.this);
						dialog.setMessage("提交中...");
						aq.progress(dialog)
								.ajax(url, params, JSONObject.class,new AjaxCallback<JSONObject>(){

									@Override
									public void callback(String url,JSONObject json,AjaxStatus status) {
										// A null body means no parseable JSON came back.
										if(json == null){
											Toast.makeText(BabyNewsActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
											return;
										}
										try{
											String result = json.getString("result");
											if("success".equals(result)){
												if("comment".equals(addType)){
													String newsId = json.getString("newsId");
													JSONObject comment = json.getJSONObject("comment");
													// Appends the new comment only to the first row
													// whose newsId matches; if no row matches, the list
													// is unchanged.
													for(int i=0;i<list.size();i++){
														if(list.get(i).get("newsId").toString().equals(newsId)){
															((JSONArray)list.get(i).get("comments")).put(comment);
															break;
														}
													}
													newsListAdapter.notifyDataSetChanged();
												}else{
													String newsId = json.getString("newsId");
													String commentId = json.getString("commentId");
													JSONObject reply = json.getJSONObject("reply");
													// Finds the news row first, then the comment inside
													// its comments array, and appends the reply to that
													// comment's "replys" array.
													for(int i=0;i<list.size();i++){
														if(list.get(i).get("newsId").toString().equals(newsId)){
															JSONArray comments = (JSONArray)list.get(i).get("comments");
															for(int j=0;j<comments.length();j++){
																if(commentId.equals(((JSONObject)comments.get(j)).getString("commentId"))){
																	((JSONObject)((JSONArray)list.get(i).get("comments")).get(j)).getJSONArray("replys").put(reply);
																	break;
																}
															}
															break;
														}
													}
													newsListAdapter.notifyDataSetChanged();
												}
												hideEdit();
											}
											// The server's message is shown whether the result was
											// success or not, as long as "message" parses.
											Toast.makeText(BabyNewsActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
										}catch(JSONException jsonE){
											dialog.dismiss();
											Toast.makeText(BabyNewsActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
										}
									}
									
								});
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the baby's image name before building the list; only a 200 response with a JSON body
	 * goes on to LoadListView(String).
	 */
	public void LoadListView(){
		aq = new AQuery(BabyNewsActivity.this);
		final String url = AjaxUrlUtil.get_baby_img+"/"+babyId+"/"+application.getDbType();
		System.out.println(url);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url2, JSONObject json,AjaxStatus status) {
				if (status.getCode() == 200) {
					if(json!=null){
						try {
							String result=json.getString("result");
							if ("success".equals(result)) {
								LoadListView(json.getString("message"));
							} 
						} catch (Exception e) {
							// Any parse failure, including a missing "message", falls back to the
							// image name "default.jpg".
							LoadListView("default.jpg");
						}
					}
				}
			}
		};
		cb.url(url).type(JSONObject.class);
		aq.ajax(cb);
	}
	/**
	 * Builds the header photo from babyImgApp, attaches the adapter, and requests the first page.
	 */
	public void LoadListView(String babyImgApp){
		ListView actualListView = lvNews.getRefreshableView();
		
		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int frameWith = display.getWidth();  
		// The height is set to the display width, so the header is square, e.g. 720 by 720 on a
		// screen 720 pixels wide.
		int imgHeight = frameWith;  

		LinearLayout lin = (LinearLayout)this.getLayoutInflater().inflate(R.layout.babynews_details_item_img, null).findViewById(R.id.img_layout);
		ImageView img = (ImageView)lin.findViewById(R.id.img);
		aq.id(img).image(AjaxUrlUtil.img+"/"+babyImgApp,false,true,0,R.drawable.baby_img_default,null,0,0);  
		aq.id(img).width(frameWith, false).
		height(imgHeight, false);  
		
		// Each call adds another header view to the same ListView.
		actualListView.addHeaderView(lin);
		actualListView.setHeaderDividersEnabled(false);
		actualListView.setAdapter(newsListAdapter);
		lvNews.setRefreshing();
		// Resets paging so BindingList clears the list and starts again from page 1.
		currentPage = 1;
		haveMore = true;
		BindingList(10);
	}
	
	/**
	 * Requests page currentPage holding pageCount items, with both values placed in the URL path.
	 */
	public void BindingList(int pageCount) {
		aq = new AQuery(BabyNewsActivity.this);
		String url = AjaxUrlUtil.get_baby_news+"/"+application.getTeacherId()+"/"+babyId+"/"+pageCount+"/"+currentPage+"/"+application.getDbType();
		System.out.println(url);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json,
					AjaxStatus status) {
				if (status.getCode() != 200) {
					Toast.makeText(BabyNewsActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
					lvNews.onRefreshComplete();
				}else{
					try{
						// Rows are added only for a success result with a non-empty "list".
						if(json != null && "success".equals(json.getString("result")) && json.getJSONArray("list").length()>0){
							JSONArray babyList=json.getJSONArray("list");
							if(currentPage==1){
								// The first page replaces any rows already loaded.
								list.removeAll(list);
								System.out.println("list.size():"+list.size());
							}
							// With pageCount 10, a page of 7 items sets haveMore to false, so
							// later pulls send no request.
							if(babyList.length()<pageCount){
								haveMore = false;
							}
							for(int i=0;i<babyList.length();i++){
								HashMap<String,Object> map = new HashMap<String, Object>();
								JSONObject baby =(JSONObject)babyList.get(i);
								map.put("taskId", "");
								map.put("babyId", baby.getString("babyId"));
								map.put("babyImg",baby.getString("babyImg"));
								map.put("babyName", baby.getString("babyName"));
								map.put("newsCnt", baby.getString("newsCnt"));
								map.put("newsId", baby.getString("newsId"));
								map.put("newsContent", baby.getString("newsContent"));
								map.put("newsImg", baby.getString("newsImg"));
								map.put("newsImgKind", baby.getString("newsImgKind"));
								map.put("newsDate", baby.getString("newsDate"));
								map.put("newsVoice", baby.getString("newsVoice"));
								map.put("comments", baby.getJSONArray("comments"));
								map.put("hasPraise", baby.getString("hasPraise"));
								map.put("praiseCount", baby.getString("praiseCount"));
								map.put("praises", baby.getJSONArray("praises"));
								list.add(map);
							}
							// On the first page the adapter is attached again and the refresh
							// indicator is set.
							if(currentPage == 1){
								ListView actualListView = lvNews.getRefreshableView();
								actualListView.setAdapter(newsListAdapter);
								lvNews.setRefreshing();
							}
							Toast.makeText(BabyNewsActivity.this,"加载完成", Toast.LENGTH_SHORT).show();
							newsListAdapter.notifyDataSetChanged();
							currentPage=currentPage+1;
						}else if(currentPage != 1){
							Toast.makeText(BabyNewsActivity.this, "无更多动态", Toast.LENGTH_SHORT).show();
							haveMore = false;
						}
					}catch(JSONException e){
						Toast.makeText(BabyNewsActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
					}finally{
						// Runs after both success and parse failure, so the pull indicator always
						// stops once a 200 response is handled.
						lvNews.onRefreshComplete();
					}
				}
			}
		};
		cb.url(url).type(JSONObject.class);
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("加载中...");
		aq.progress(dialog).ajax(cb);
	}
	
	public void RefreshList(){
		lvNews.onRefreshComplete();
	}
	
	/**
	 * Clears the flag, hides the keyboard if showEdit has already obtained the input service,
	 * empties the text, and hides the bar.
	 */
	public void hideEdit(){
		editIsShow = false;
		if(imm != null){
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(txtNews.getWindowToken(),0);
			}
		}
		txtNews.setText("");
		editNewsLayout.setVisibility(View.GONE);
	}
	
	/**
	 * parm[0] is a news id for "comment" and a comment id for "reply"; other types leave both ids
	 * as they were.
	 */
	public void showEdit(String type,String... parm){
		editIsShow = true;
		editNewsLayout.setVisibility(View.VISIBLE);
		addType = type;
		if("comment".equals(type)){
			nId = parm[0];
		}else if("reply".equals(type)){
			cId = parm[0];
		}
		btnShowEmoji.setVisibility(View.VISIBLE);
		imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard so it opens as the bar appears; the field then takes focus.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
		txtNews.setFocusable(true);
        txtNews.setFocusableInTouchMode(true);
        txtNews.requestFocus();
	}
	/**
	 * True while the emoji panel, not the keyboard, is the active input.
	 */
	boolean isEmojiShow = false;
	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(txtNews);
		
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(txtNews, emojicon);
		
	}
	/**
	 * useSystemDefault is passed to EmojiconsFragment.newInstance; onCreate passes false.
	 */
	private void setEmojiconFragment(boolean useSystemDefault) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.emojicons, EmojiconsFragment.newInstance(useSystemDefault))
                .commit();
    }
}
