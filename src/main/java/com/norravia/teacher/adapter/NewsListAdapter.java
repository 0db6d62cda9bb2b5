/*
 * Binds each news row, held as a string-keyed map in a list, to an inflated item layout and wires
 * the row's actions. getView reuses recycled views through a holder kept in the view tag. It fills
 * avatar, name, task title, text, thumbnails in rows of three, date, liker avatars, voice button
 * and the comment/reply tree. It stores the row position as the id of several views, so the shared
 * listener classes can find the row again through v.getId(). The type string picks which hosting
 * activity's showEdit is cast and called, and the like and delete handlers change row data after
 * the server answers.
 */
package com.norravia.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.gauss.recorder.SpeexPlayer;
import com.norravia.teacher.R;
import com.norravia.teacher.activity.BabyNewsActivity;
import com.norravia.teacher.activity.ImagePagerActivity;
import com.norravia.teacher.activity.MainActivity;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.MyCustomDialog;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.emojicon.EmojiconTextView;
import com.norravia.teacher.widget.CLImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed in must be an Activity because it is cast in the constructor. Its application
 * context must be a NoahApplication, which supplies the teacher id, avatar and dbtype sent with
 * requests.
 */
public class NewsListAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private Context context;  
	/**
	 * Compared with "BabyNewsActivity" and "MainActivity" in the click handlers. Any other value
	 * makes the comment, reply and avatar clicks do nothing.
	 */
	public String type = "";
	public Activity parentActivity = null;
	public AQuery listAq = null;
	/**
	 * The constructor replaces this with the caller's list reference, so rows the caller adds or
	 * edits show after notifyDataSetChanged. The like handler also writes hasPraise and
	 * praiseCount back into these maps.
	 */
	public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
	private NoahApplication application = null;

	public NewsListAdapter(Context context,ArrayList<HashMap<String, Object>> list,AQuery listAq,String type) {
		this.type = type;
		this.context = context;  
		// A non-Activity context throws ClassCastException here, before any row is drawn.
		this.parentActivity = (Activity) context;
		inflater = LayoutInflater.from(context);  
		this.list = list;
		this.listAq = listAq;
		application = (NoahApplication) context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final NewsListItemHolder holder	;
		// Child views are looked up only when a fresh layout is inflated. Recycled views bring
		// their holder back through the tag, so every field below must be reset for the new row.
		if (convertView == null) {
			holder = new NewsListItemHolder();  
			convertView = inflater.inflate(R.layout.babynews_details_item, null);
			
			holder.babyImg = (ImageView) convertView.findViewById(R.id.babynews_item_baby_img);
			holder.babyName = (TextView) convertView.findViewById(R.id.babynews_item_baby_name);
			holder.taskName = (TextView) convertView.findViewById(R.id.babynews_item_task_name);
			holder.newsCntImg = (ImageView) convertView.findViewById(R.id.babynews_item_baby_cnt);
			holder.newsCnt = (TextView) convertView.findViewById(R.id.babynews_item_baby_cnt_str);
			holder.emojNewsContent = (EmojiconTextView) convertView.findViewById(R.id.txtEmojContent);
			holder.newsImgContent = (LinearLayout) convertView.findViewById(R.id.img_content);
			holder.newsDate = (TextView) convertView.findViewById(R.id.babynews_item_baby_news_date);
			holder.btnComment = (Button) convertView.findViewById(R.id.babynews_item_baby_news_comment);
			
			holder.newsComments = (LinearLayout) convertView.findViewById(R.id.babynews_item_commentandreply);
			
			holder.praiseContents = (LinearLayout) convertView.findViewById(R.id.linear_praises);
			holder.praiseCount = (TextView) convertView.findViewById(R.id.txt_praise_count);
			holder.btnPraise = (ImageView) convertView.findViewById(R.id.img_praise);
			
			holder.newsVoiceContent = (LinearLayout)convertView.findViewById(R.id.linear_voice);  //声音
			holder.btnVoice=(Button)convertView.findViewById(R.id.btn_voice_play);    //播放
			

			convertView.setTag(holder);  

		} else{  
			holder = (NewsListItemHolder) convertView.getTag();
		}
		// Each row must contain taskId, newsId and babyId; a missing key makes toString throw and
		// the row cannot be drawn.
		holder.taskId = list.get(position).get("taskId").toString();
		holder.newsId = list.get(position).get("newsId").toString();
		holder.babyId = list.get(position).get("babyId").toString();
		// recycle rebinds the shared AQuery to this row view, so image loads target the views of
		// the row now being bound.
		AQuery aq = listAq.recycle(convertView);
		if (list.get(position).get("babyImg") == null || list.get(position).get("babyImg").equals("")) {
			// With no avatar name, the URL ends in the numeric resource id. The arguments turn off
			// the memory cache, keep the file cache, apply no target width, show image_missing as
			// the fallback and use ratio 1.
			aq.id(holder.babyImg).image(AjaxUrlUtil.avatar+"/"+R.drawable.image_missing,
					false, true, 0, R.drawable.image_missing,null,0,1f);
		} else {
			aq.id(holder.babyImg).image(AjaxUrlUtil.avatar+"/"+list.get(position).get("babyImg").toString(),false,true,0,R.drawable.image_missing,null,0,1f);
		}
		holder.babyName.setText(list.get(position).get("babyName").toString());
		// The task title is shown only when taskId is non-empty and a taskTitle value exists;
		// otherwise the view is removed from layout with GONE.
		if(!holder.taskId.equals("") && list.get(position).get("taskTitle") != null){
			holder.taskName.setVisibility(View.VISIBLE);
			holder.taskName.setText(list.get(position).get("taskTitle").toString());
		}else{
			holder.taskName.setVisibility(View.GONE);
		}
		// An empty newsCnt hides both the count icon and its text. The same test later decides
		// whether the name, content and avatar views get the position as their id.
		if("".equals(list.get(position).get("newsCnt").toString())){
			holder.newsCntImg.setVisibility(View.GONE);
			holder.newsCnt.setVisibility(View.GONE);
		}else{
			holder.newsCnt.setText(list.get(position).get("newsCnt").toString());
			holder.newsCntImg.setVisibility(View.VISIBLE);
			holder.newsCnt.setVisibility(View.VISIBLE);
		}
		holder.emojNewsContent.setText(list.get(position).get("newsContent").toString());
		
		/***********************NewsImg*****************************/
		holder.newsImgContent.removeAllViews();
		// newsImg holds comma-separated file names; an empty string hides the image area. The area
		// was already cleared so a recycled row keeps no thumbnails.
		if(list.get(position).get("newsImg").toString().equals("")){
			holder.newsImgContent.setVisibility(View.GONE);
		}else{
			// Example: "a.jpg,b.jpg,c.jpg,d.jpg" gives four names. Indexes 0 and 3 start new
			// horizontal rows, index 2 closes the first row and index 3, being last, closes the
			// second.
			final String[] imgList = list.get(position).get("newsImg").toString().split(",");
            // A value made only of commas splits into zero names, so no row is built and the area
            // keeps its earlier visibility.
            if(imgList.length > 0){
            	LinearLayout llbaby_img = null;
            	for(int i = 0 ; i < imgList.length ; i++){
            		if(i % 3 == 0){
            			llbaby_img = new LinearLayout(context);
            		}
            		final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
            		llbaby_img.setOrientation(LinearLayout.HORIZONTAL);  
            		final AQuery aq2 = listAq.recycle(convertView);
                    final ImageView img_item = new ImageView(context);
                    // Each thumbnail is a fixed 160 by 160 pixel square with 10 pixel left and top
                    // margins.
                    final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(160,160);
                    ll.leftMargin = 10;
                    ll.topMargin = 10;
                    img_item.setLayoutParams(ll);
                    
                    // newsImgKind "3" reads from the class image path, without a baby id. Other
                    // kinds read from the baby news path under the row's babyId. Thumbnails come
                    // from the "/cut/" subfolder.
                    if("3".equals(list.get(position).get("newsImgKind"))){
                    	aq2.id(img_item).image(AjaxUrlUtil.baby_class_img+"/"+"/cut/"+imgList[i],false,true,0,R.drawable.image_missing,null,0,1f);
                    }else{
                    	aq2.id(img_item).image(AjaxUrlUtil.baby_news_img+"/"+list.get(position).get("babyId").toString()+"/cut/"+imgList[i],false,true,0,R.drawable.image_missing,null,0,1f);
                    }
                    // Captured per iteration so the pager opens at the tapped image instead of the
                    // loop's final index.
                    final int image_index = i;
                    img_item.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Builds full-size URLs for every image of the post, the same paths
							// without the "/cut/" segment, so the pager can swipe through all of
							// them.
							String[] ingUrls = new String[imgList.length];
							for(int i = 0;i< imgList.length;i++){
								if("3".equals(list.get(position).get("newsImgKind"))){
									ingUrls[i] = AjaxUrlUtil.baby_class_img+"/"+"/"+imgList[i];
		                        }else{
		                        	ingUrls[i] = AjaxUrlUtil.baby_news_img+"/"+list.get(position).get("babyId").toString()+"/"+imgList[i];
		                        }
							}
							Intent intent = new Intent(parentActivity, ImagePagerActivity.class);
							intent.putExtra("images",ingUrls);
	                        intent.putExtra("image_index", image_index);	                        
	                        // Started with request code 0 on the activity that owns the list.
	                        parentActivity.startActivityForResult(intent,0);
						}
                    	
                    });
                    llbaby_img.addView(img_item);
                    // A row is attached after its third image, or when the last image of a post
                    // ends a partial row.
                    if(i % 3 == 2){
                    	holder.newsImgContent.addView(llbaby_img,llp);
                    }else if(imgList.length == i+1){
                    	holder.newsImgContent.addView(llbaby_img,llp);
                    }
            	}
            	holder.newsImgContent.setVisibility(View.VISIBLE);
            }
		}
		
		holder.newsDate.setText(list.get(position).get("newsDate").toString());
		
		/***********************praise******************************/
		try {
			// Every praise field is read inside this try. A missing key or a praises value that is
			// not a JSONArray skips the rest of the praise block, including the click handler, and
			// binding goes on with voice and comments.
			String hasPraise=list.get(position).get("hasPraise").toString();
			String praiseCount=list.get(position).get("praiseCount").toString();
			JSONArray praiseArray=(JSONArray) list.get(position).get("praises");
			if(hasPraise.equals("1")){
				holder.btnPraise.setImageResource(R.drawable.praise_active);
			}else{
				holder.btnPraise.setImageResource(R.drawable.praise_normal);
			}
			// The like count is shown as "赞(n)", where n is the raw praiseCount text.
			holder.praiseCount.setText("赞("+praiseCount+")");
			// Cleared first, because a recycled holder still carries the liker avatars of the row
			// it last showed.
			holder.praiseContents.removeAllViews();
			for(int i=0;i<praiseArray.length();i++){
				JSONObject praiseObj=praiseArray.getJSONObject(i);
				final AQuery aqPraise=listAq.recycle(convertView);	
				CLImageView imgPraiseAvatar=new CLImageView(context);
		    	LinearLayout.LayoutParams   ll2  = new LinearLayout.LayoutParams(80,80);
      		    ll2.leftMargin = 10;
      		    ll2.topMargin = 5;
      		    imgPraiseAvatar.setLayoutParams(ll2);
      		    // The avatar name is stored on the view so the unlike path can find the teacher's
      		    // own avatar by comparing names.
      		    imgPraiseAvatar.setImgSrc(praiseObj.getString("praiseAvator"));
      		    aqPraise.id(imgPraiseAvatar).image(AjaxUrlUtil.avatar+"/"+praiseObj.getString("praiseAvator"),false,true,
      		      0,R.drawable.image_missing,null,0,1f);
      		    holder.praiseContents.addView(imgPraiseAvatar);
			}
			// The handler reads the row state at tap time, not bind time. It sends the same
			// request with kind "1" for both like and unlike, and the local hasPraise value
			// decides which way the view flips.
			holder.btnPraise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//点赞、去赞操作
					final String newsId = list.get(position).get("newsId").toString();
					// After an earlier toggle, praiseCount holds an Integer instead of a String;
					// toString keeps the parse working either way.
					final int count = Integer.valueOf(list.get(position).get("praiseCount").toString());
					String kind = "1";
					String url = AjaxUrlUtil.post_baby_praise;
					Map<String,Object> params = new HashMap<String,Object>();
					try {
						params.put("pid", application.getTeacherId());
						params.put("nid", newsId);
						params.put("kind", kind);
						params.put("dbtype", application.getDbType());
						System.out.println(url);
						listAq.ajax(url,params,JSONObject.class,
							new AjaxCallback<JSONObject>(){
							public void callback(String url,JSONObject json,AjaxStatus st){
								// Only the HTTP status is checked; the JSON body is not inspected
								// before the display and row data are changed.
								if(st.getCode() == 200){
									try{
										String teacherAvatar = application.getTeacherAvatar();
										if(list.get(position).get("hasPraise").toString().equals("1")){
											//去赞
											holder.btnPraise.setImageResource(R.drawable.praise_normal);
											// The count never drops below zero: 5 shows 4, 0 stays
											// 0.
											holder.praiseCount.setText("赞("+(count > 0 ? count -1 : count )+")");
											int counts = holder.praiseContents.getChildCount();
											for(int i=0;i<counts;i++){
												View view = holder.praiseContents.getChildAt(i);
												if(view instanceof CLImageView){
													Log.e("img1", ((CLImageView)view).getImgSrc());
													Log.e("img2", teacherAvatar);
													// The teacher's avatar is found by matching the
													// stored avatar name against the application's
													// current teacher avatar.
													if(((CLImageView)view).getImgSrc().equals(teacherAvatar)){
														holder.praiseContents.removeView(view);
													}
												}
											}
											// Written back so the next getView for this row shows
											// the new state and the next tap toggles the other
											// way.
											list.get(position).put("hasPraise","0");
											list.get(position).put("praiseCount",(count > 0 ? count -1 : count));
										}else{
											//点赞
											holder.btnPraise.setImageResource(R.drawable.praise_active);
											holder.praiseCount.setText("赞("+(count+1)+")");
											// A new avatar for the teacher is appended at the end
											// of the liker strip, sized and spaced like those
											// built during binding.
											CLImageView imgPraiseAvatar=new CLImageView(context);
									    	LinearLayout.LayoutParams   ll2  = new LinearLayout.LayoutParams(80,80);
						      		        ll2.leftMargin = 10;
						      		        ll2.topMargin = 5;
						      		        imgPraiseAvatar.setLayoutParams(ll2);
						      		        imgPraiseAvatar.setImgSrc(teacherAvatar);
						      		        listAq.id(imgPraiseAvatar).image(AjaxUrlUtil.avatar+"/"+teacherAvatar,
						      		        false,true,0,R.drawable.image_missing,null,0,1f);
						      		        holder.praiseContents.addView(imgPraiseAvatar);
						      		        list.get(position).put("hasPraise","1");
											list.get(position).put("praiseCount",(count+1));
										}
									}catch(Exception e2){
										// Any exception while updating the row shows the "数据解析异常"
										// toast and leaves the rest of the update undone.
										Toast.makeText(parentActivity, "数据解析异常", Toast.LENGTH_SHORT).show();
									}
								}else{
									Toast.makeText(parentActivity, "网络连接异常", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		/**************************************Voice*********************************************/
		if(list.get(position).get("newsVoice")!=null && !list.get(position).get("newsVoice").toString().equals("")){
			holder.newsVoiceContent.setVisibility(View.VISIBLE);
			holder.btnVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("NewsListAdapter", "点击了");
					String fullPath=list.get(position).get("newsVoice").toString();
					// The file name is the last path segment, for example "a/b/c.spx" gives
					// "c.spx". fileName and splayer are adapter fields, so each click replaces the
					// previous row's values; the callback plays the file its own download saved.
					fileName= fullPath.substring(fullPath.lastIndexOf("/")+1);    //截取文件名称
					// The clip is saved under a "noah" folder in the public Music directory, named
					// by its last path segment.
					File file = new File(dir.getPath(),fileName);
					// AQuery downloads the server URL into that file and calls back with the saved
					// file, or null if the download failed.
					listAq.download(AjaxUrlUtil.basic_url+"/"+fullPath, file, new AjaxCallback<File>() 
					{
					    @Override
					    public void callback(String url, File file, AjaxStatus status) 
					    {
					      if (file != null) {
					    	  Log.e("NewsListAdapter", "File:" + file.length() + ":" + file);
					    	  // A new SpeexPlayer is built for each successful download and
					    	  // started at once.
					    	  splayer = new SpeexPlayer(file.getPath());
					    	  splayer.startPlay();
					      } else {
					    	  Log.e("NewsListAdapter", "下载失败");
					      }
					    }
					  });		
			  }
	       });
		}else{
			holder.newsVoiceContent.setVisibility(View.GONE);
		}
		
		
		/*****************************comment*********************************/
		try {
			// A JSONException from a missing field stops the loop, so the comments already added
			// stay and later ones are dropped.
			JSONArray comments = (JSONArray) list.get(position).get("comments");
			holder.newsComments.removeAllViews();
			for(int i = 0; i < comments.length(); i++){
				// Each comment gets a vertical block holding the comment line followed by its
				// replies.
				LinearLayout linear = new LinearLayout(convertView.getContext());
			    linear.setOrientation(LinearLayout.VERTICAL);
			    linear.setPadding(5, 0, 0, 0);
			    linear.setFocusable(false);
			    TableLayout.LayoutParams tvParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				tvParams.setMargins(0, 0, 0, 0);
				JSONObject comment = comments.getJSONObject(i);
				EmojiconTextView txtComments = new EmojiconTextView(convertView.getContext());
				
				// Text is "name:info", and the span colours everything before the first colon.
				// Example: "Li:hi" colours "Li", indexes 0 to 2.
				String txt = comment.getString("commentPersonName") + ":" + comment.getString("commentInfo");
				SpannableStringBuilder style = new SpannableStringBuilder(txt);
				style.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.txt_baby_name)),  
						0, txt.indexOf(":"),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
				
				txtComments.setText(style);
				txtComments.setTextColor(context.getResources().getColor(R.color.txt_content));
				txtComments.setBackgroundResource(R.drawable.comments_selector);
				txtComments.setPadding(5, 12, 5, 0);
				//评论是自己的才能删除评论
				if(comment.getString("commentPersonId").equals(application.getTeacherId())){
					CommentLongClick commentLongClickListener = new CommentLongClick();
					txtComments.setId(position);
					txtComments.setTag(comment.getString("commentId"));
					txtComments.setOnLongClickListener(commentLongClickListener);
				}else{
					// Cleared explicitly so that only the teacher's own comments carry a
					// long-press delete.
					txtComments.setOnLongClickListener(null);
				}
				linear.addView(txtComments);
				// Every comment must contain a replys array; if it is missing, a JSONException
				// ends the comment loop.
				JSONArray replys = comment.getJSONArray("replys");
				for(int j = 0; j < replys.length(); j++){
					JSONObject reply = replys.getJSONObject(j);
					EmojiconTextView txtReply = new EmojiconTextView(convertView.getContext());
					
					String txt2 = reply.getString("replyPersonName") + ":" + reply.getString("replyInfo");
					SpannableStringBuilder style2 = new SpannableStringBuilder(txt2);
					style2.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.txt_baby_name)),  
							0, txt2.indexOf(":"),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
					
					txtReply.setText(style2);
					txtReply.setTextColor(context.getResources().getColor(R.color.txt_content));
					txtReply.setBackgroundResource(R.drawable.comments_selector);
					txtReply.setPadding(5, 0, 0, 0);
					
					//这是对回复者回复的
					final String commentId = comment.getString("commentId");
					final String commentPersonId = comment.getString("commentPersonId");
					// Tapping a reply opens the reply editor for its parent comment, but only when
					// that comment is the teacher's own.
					if(commentPersonId.equals(application.getTeacherId())){
						txtReply.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if("BabyNewsActivity".equals(type)){
									((BabyNewsActivity)parentActivity).showEdit("reply",commentId);
								}else if("MainActivity".equals(type)){
									((MainActivity)parentActivity).showEdit("reply",commentId);
								}
							}
						});
					}
					//回复是自己的才能删除回复
					if(reply.getString("replyPersonId").equals(application.getTeacherId())){
						ReplayLongClick replayLongClickListener = new ReplayLongClick();
						txtReply.setId(position);
						txtReply.setTag(reply.getString("replyId"));
						txtReply.setOnLongClickListener(replayLongClickListener);
					}else{
						txtReply.setOnLongClickListener(null);
					}
					linear.addView(txtReply);
				}
				//点击自己的评论进行回复
				final String commentId = comment.getString("commentId");
				final String commentPersonId = comment.getString("commentPersonId");
				// Tapping one's own comment opens the reply editor aimed at that comment's id.
				if(commentPersonId.equals(application.getTeacherId())){
					txtComments.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if("BabyNewsActivity".equals(type)){
								((BabyNewsActivity)parentActivity).showEdit("reply",commentId);
							}else if("MainActivity".equals(type)){
								((MainActivity)parentActivity).showEdit("reply",commentId);
							}
						}
					});
				}
				holder.newsComments.addView(linear);
			}
		}catch(JSONException je){
			je.printStackTrace();
		}
		//增加点击评论的事件
		CommentClick commentClickListener = new CommentClick();
		// The button id is the row position; CommentClick uses it to look up the newsId.
		holder.btnComment.setId(position);
		holder.btnComment.setOnClickListener(commentClickListener);
		if(!"".equals(list.get(position).get("newsCnt").toString())){
			holder.babyName.setId(position);
			holder.emojNewsContent.setId(position);
			holder.babyImg.setId(position);
		}
		//增加点击班级头像
		if("MainActivity".equals(type)){
			BabyImgClick babyImgClickLestener = new BabyImgClick();
			holder.babyImg.setId(position);
			holder.babyImg.setOnClickListener(babyImgClickLestener);
		}
		return convertView;
	}
	
	class CommentClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The view id was set to the row position in getView, so it indexes straight into the
			// list.
			String newsId = list.get(v.getId()).get("newsId").toString();
			if("BabyNewsActivity".equals(type)){
				((BabyNewsActivity)parentActivity).showEdit("comment",newsId);
			}else if("MainActivity".equals(type)){
				((MainActivity)parentActivity).showEdit("comment",newsId);
			}
		}
		
	}
	
	class BabyImgClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Both extras are read from the row at tap time through the position stored as the
			// avatar view's id.
			intent.putExtra("babyId",list.get(v.getId()).get("babyId").toString());
			intent.putExtra("babyName",list.get(v.getId()).get("babyName").toString());
			intent.setClass(parentActivity,BabyNewsActivity.class);
			parentActivity.startActivity(intent);
		}
		
	}
	
	/* 长按评论事件 */
	class CommentLongClick implements View.OnLongClickListener {
		/**
		 * The dialog deletes the comment whose id sits in the view tag. The view id holds the row
		 * position used to edit the local data after success.
		 */
		@Override
		public boolean onLongClick(final View v) {
			final String commentId = v.getTag().toString();
			final MyCustomDialog alertDialog = new MyCustomDialog(parentActivity);  
            alertDialog.setTitle("删除评论");  
            // The message shows the text after the first colon, the comment body: "Li:hi" shows
            // "hi".
            alertDialog.setMessage("您确定删除【"+((EmojiconTextView)v).getText().toString().substring(((EmojiconTextView)v).getText().toString().indexOf(":")+1)+"】吗？");  
            alertDialog.setPositiveButton("确定", new View.OnClickListener() {  
                @Override  
                public void onClick(View adv) {
                	// A fresh AQuery bound to the activity is used, not the list's shared
                	// instance.
                	AQuery aq = new AQuery(parentActivity);
            		String url = AjaxUrlUtil.del_babynews_comment;
            		Map<String,Object> params = new HashMap<String,Object>();
            		params.put("bncId", commentId);
            		params.put("dbtype", application.getDbType());
            		System.out.println(url+"|||"+commentId);
            		aq.ajax(url,params,JSONObject.class,new AjaxCallback<JSONObject>(){
    					public void callback(String url,JSONObject json,AjaxStatus st){
    						int code = st.getCode();
    						try {
    							// Success needs both HTTP 200 and result "success". A
    							// JSONException from the body shows the failure toast; other
    							// outcomes leave the dialog open.
    							if(code==200 && "success".equals(json.getString("result"))){
    								// Local removal is done only in BabyNewsActivity. It rebuilds
    								// that activity's comments array without the deleted id,
    								// stores it in the row and triggers a rebind.
    								if("BabyNewsActivity".equals(type)){
    									System.out.println("BabyNewsActivity");
    									JSONArray comments = (JSONArray) ((BabyNewsActivity)parentActivity).list.get(v.getId()).get("comments");
    									JSONArray newComments = new JSONArray();
    									for(int i=0; i<comments.length(); i++){
    										if(!((JSONObject)comments.get(i)).getString("commentId").equals(v.getTag().toString()))
    											newComments.put(comments.get(i));
    									}
    									((BabyNewsActivity)parentActivity).list.get(v.getId()).put("comments", newComments);
    									((BabyNewsActivity)parentActivity).newsListAdapter.notifyDataSetChanged();
    								}
    								// The dialog is dismissed only after a confirmed delete.
    								alertDialog.dismiss();
    								Toast.makeText(parentActivity, "删除评论成功！", Toast.LENGTH_SHORT).show();
    							}
    						} catch (JSONException e) {
    							Toast.makeText(parentActivity, "评论删除失败！", Toast.LENGTH_SHORT).show();
    						}
    					}
                	});
                }  
            }); 
            // Cancel only closes the dialog; no request is sent.
            alertDialog.setNegativeButton("取消", new View.OnClickListener() {  
                @Override  
                public void onClick(View v) {
                	alertDialog.dismiss();
                }  
            });
			// Returning true consumes the long press, so the comment's click listener, the reply
			// editor, does not also fire.
			return true;
		}
	}

	/* 长按回复事件 */
	class ReplayLongClick implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(final View v) {
			// The tag holds the replyId, set only on the teacher's own replies.
			final String replyId = v.getTag().toString();
			final MyCustomDialog alertDialog = new MyCustomDialog(parentActivity);  
            alertDialog.setTitle("删除回复");  
            alertDialog.setMessage("您确定删除【"+((EmojiconTextView)v).getText().toString().substring(((EmojiconTextView)v).getText().toString().indexOf(":")+1)+"】吗？");  
            alertDialog.setPositiveButton("确定", new View.OnClickListener() {  
                @Override  
                public void onClick(View adv) {
                	AQuery aq = new AQuery(parentActivity);
            		String url = AjaxUrlUtil.del_babynews_reply;
            		Map<String,Object> params = new HashMap<String,Object>();
            		params.put("bnrId", replyId);
            		params.put("dbtype", application.getDbType());
            		System.out.println(url+"///"+replyId);
            		aq.ajax(url,params,JSONObject.class,new AjaxCallback<JSONObject>(){
    					public void callback(String url,JSONObject json,AjaxStatus st){
    						int code = st.getCode();
    						
    						try {
    							if(code==200 && "success".equals(json.getString("result"))){
    								if("BabyNewsActivity".equals(type)){
    									JSONArray comments = (JSONArray) ((BabyNewsActivity)parentActivity).list.get(v.getId()).get("comments");
    									JSONArray newComments = new JSONArray();
    									for(int i=0; i<comments.length(); i++){
    										// Every comment keeps its position. Only its replys
    										// array is rebuilt without the deleted reply, and put
    										// changes the comment object in place and returns it.
    										JSONArray replys = ((JSONObject)comments.get(i)).getJSONArray("replys");
    										JSONArray newReplys = new JSONArray();
    										for(int j=0; j<replys.length(); j++){
    											// The tag was stored as a String, so comparing the
    											// reply id string with the tag object matches the
    											// deleted reply.
    											if(!((JSONObject)replys.get(j)).getString("replyId").equals(v.getTag()))
    												newReplys.put(replys.get(j));
    										}
    										newComments.put(((JSONObject)comments.get(i)).put("replys", newReplys));
    									}
    									System.out.println(">>>>>"+newComments.toString());
    									((BabyNewsActivity)parentActivity).list.get(v.getId()).put("comments", newComments);
    									((BabyNewsActivity)parentActivity).newsListAdapter.notifyDataSetChanged();
    								}
    								// As with comments, the dialog closes only after a confirmed
    								// delete; the MainActivity case refreshes nothing locally.
    								alertDialog.dismiss();
    								Toast.makeText(parentActivity, "删除回复成功！", Toast.LENGTH_SHORT).show();
    							}
    						} catch (JSONException e) {
    							Toast.makeText(parentActivity, "回复删除失败！", Toast.LENGTH_SHORT).show();
    						}
    					}
                	});
                }  
            }); 
            alertDialog.setNegativeButton("取消", new View.OnClickListener() {  
                @Override  
                public void onClick(View v) {
                	alertDialog.dismiss();
                }  
            });
			// Consumes the long press so the reply's tap handler does not also open the editor.
			return true;
		}
	}


	//声音的参数
	File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "noah");
	String fileName=null;

	/**
	 * Holds the player most recently started by a finished download; it is assigned only inside
	 * the download callback.
	 */
	SpeexPlayer splayer=null;
	
}
