/*
 * Renders the class news feed in a list view, drawing each row from one map in the list. Every row
 * shows a teacher avatar, a styled name-and-title line and a time, and the row's dataKind code
 * picks what body comes under them. Kind 1 rows also get praise toggling, nested comments and
 * replies, and long-press deletion. Each of these sends a request through AQuery and then patches
 * the row map and the row's views, so the screen matches the server without reloading. Listeners
 * find their row through the position stored in the view's id or through the captured position.
 * The delete handlers reach into the hosting ClassNewsActivity to edit its list and refresh this
 * adapter, so the context must be that activity.
 */
package com.norravia.teacher.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.activity.ClassNewsActivity;
import com.norravia.teacher.activity.ClassNewsKnowledgeActivity;
import com.norravia.teacher.activity.ImagePagerActivity;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.MyCustomDialog;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.emojicon.EmojiconTextView;
import com.norravia.teacher.widget.CLImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassNewsAdapter extends BaseAdapter {
    /**
     * Row maps read by getView: every row needs non-null teacherImg, teacherName, isTop, title,
     * time, dataKind and auditStatus, plus a JSONObject under content. Kind 1 rows also read
     * teacherId, hasPraise, praiseCount, praises, comments and newsId. The praise callback writes
     * hasPraise and praiseCount back into these maps.
     */
    public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Shared AQuery that loads every image, through recycle for row images, and sends the praise
     * request.
     */
    public AQuery aq;
    /**
     * The same object as context, typed as Activity. The delete dialogs are built on it, and
     * showEdit and the list edits cast it further to ClassNewsActivity.
     */
    public Activity parentActivity = null;
    /**
     * Supplies the current teacher id, the rights string and the db type that goes with every
     * request.
     */
    private NoahApplication application = null;
    /**
     * Keeps the caller's list reference rather than a copy, so the caller's later changes show
     * after notifyDataSetChanged. The context must be an Activity whose application object is a
     * NoahApplication, or the casts throw.
     */
    public ClassNewsAdapter(Context context, ArrayList<HashMap<String, Object>> list, AQuery aq) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.parentActivity = (Activity) context;
        this.list = list;
        this.aq = aq;
        this.application = (NoahApplication) context.getApplicationContext();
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
    public long getItemId(int postion) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // View-holder pattern: child views are looked up once when a row is inflated, stored in
        // the holder as the view's tag, and reused when the list recycles the row.
        ClassNewsItemHolder itemHolder = null;
        if (convertView == null) {
            itemHolder = new ClassNewsItemHolder();
            convertView = inflater.inflate(R.layout.class_news_item, null);
            itemHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.img_teacher_avatar);
            itemHolder.txtTitle = (TextView) convertView.findViewById(R.id.tv_lesson_title);
            itemHolder.txtTime = (TextView) convertView.findViewById(R.id.tv_lesson_time);
            itemHolder.txtKnowledge= (TextView) convertView.findViewById(R.id.txt_knowledge);

            itemHolder.layoutContent = (RelativeLayout) convertView.findViewById(R.id.layout_lesson_content);
            itemHolder.imgBehave = (ImageView) convertView.findViewById(R.id.img_lesson_behave);
            itemHolder.txtContent = (TextView) convertView.findViewById(R.id.tv_lesson_content);
            itemHolder.imgContent = (LinearLayout) convertView.findViewById(R.id.img_content);
            itemHolder.txtLinkTask = (TextView) convertView.findViewById(R.id.txt_link_task);
            itemHolder.btnComment = (Button) convertView.findViewById(R.id.btn_comment);
            itemHolder.newsComments = (LinearLayout) convertView.findViewById(R.id.linear_commentandreply);
            itemHolder.praiseContents = (LinearLayout) convertView.findViewById(R.id.linear_praise);
            itemHolder.praiseCount = (TextView) convertView.findViewById(R.id.txt_praise_count);
            itemHolder.btnPraise = (ImageView) convertView.findViewById(R.id.img_praise);
            itemHolder.praiseImgs = (LinearLayout) convertView.findViewById(R.id.linear_praiseImgs);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ClassNewsItemHolder) convertView.getTag();
        }
        // Ties the AQuery to this row view so that image loads target the recycled row.
        AQuery recycledAq = aq.recycle(convertView);
        // Arguments: no memory cache, file cache on, width 0 (no downscaling), image_missing as
        // the fallback, no preset bitmap or animation, aspect ratio 1.
        recycledAq.id(itemHolder.imgAvatar).image(AjaxUrlUtil.avatar + "/" + list.get(position).get("teacherImg").toString(), false, true, 0, R.drawable.image_missing, null, 0, 1);
        // The header is the name, a CRLF, an optional pinned marker when isTop is "1", and the
        // title. For example, name "Ann", isTop "1" and title "Trip" give "Ann\r\n【置顶】Trip".
        String classNewsContent = list.get(position).get("teacherName").toString() + "\r\n" + (list.get(position).get("isTop").toString().equals("1") ? "【置顶】" : "") + list.get(position).get("title").toString();
        SpannableStringBuilder classNewStyle = new SpannableStringBuilder(classNewsContent);
        // Colours the name only. In the example, "Ann" covers characters 0 to 3.
        classNewStyle.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.txt_baby_name)), 0, list.get(position).get("teacherName").toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        if (list.get(position).get("isTop").toString().equals("1")) {
            // The red span runs from the first opening bracket to just past the first closing one.
            // In the example above, "Ann" plus CRLF is 5 characters, so the span is 5 to 9 and
            // covers the whole bracketed marker.
            classNewStyle.setSpan(new ForegroundColorSpan(Color.RED), classNewsContent.indexOf("【"), classNewsContent.indexOf("】") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        itemHolder.txtTitle.setText(classNewStyle);
        itemHolder.txtTime.setText(list.get(position).get("time").toString());
        String dataKind = list.get(position).get("dataKind").toString();
        String auditStatus = list.get(position).get("auditStatus").toString();
        // The cast requires the row's content to already be a parsed JSONObject, not a string.
        JSONObject content = (JSONObject) list.get(position).get("content");
        // A recycled row can still carry text, images, listeners and visible sections from a
        // different kind of news. Everything is cleared and hidden here, and each branch below
        // turns on only what it needs.
        itemHolder.imgBehave.setImageBitmap(null);
        itemHolder.txtContent.setText("");
        itemHolder.imgContent.removeAllViews();
        itemHolder.txtKnowledge.setVisibility(View.GONE);
        itemHolder.imgBehave.setVisibility(View.GONE);
        itemHolder.txtContent.setVisibility(View.GONE);
        itemHolder.imgContent.setVisibility(View.GONE);
        itemHolder.layoutContent.setVisibility(View.GONE);
        itemHolder.txtLinkTask.setVisibility(View.GONE);
        itemHolder.btnComment.setVisibility(View.GONE);
        itemHolder.newsComments.setVisibility(View.GONE);
        itemHolder.praiseContents.setVisibility(View.GONE);
        itemHolder.imgAvatar.setOnLongClickListener(null);
        itemHolder.txtTitle.setOnLongClickListener(null);
        itemHolder.txtContent.setOnLongClickListener(null);
        itemHolder.txtTitle.setOnClickListener(null);
        itemHolder.txtTime.setOnClickListener(null);
        itemHolder.txtKnowledge.setOnClickListener(null);
        // Only JSONException is caught here. A missing JSON field stops the current branch
        // part-way, and the row keeps whatever that branch had already set after the reset.
        try {
            // Kind 1 is the only kind that shows the comment button, comments, praise and
            // long-press deletion.
            if ("1".equals(dataKind)) {
                itemHolder.btnComment.setVisibility(View.VISIBLE);
                itemHolder.newsComments.setVisibility(View.VISIBLE);
                itemHolder.praiseContents.setVisibility(View.VISIBLE);
                // auditStatus "0" appends a red pending marker. The span is computed from the
                // plain-text length: for "Ann\r\nTrip" (9 characters) plus the 5-character marker,
                // it covers 9 to 14.
                if (auditStatus.equals("0")) {
                    String title = itemHolder.txtTitle.getText().toString() + "【待审核】";
                    String auditStr = "【待审核】";
                    SpannableStringBuilder auditStyle = new SpannableStringBuilder(itemHolder.txtTitle.getText()).append(auditStr);
                    auditStyle.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.red)), title.length() - auditStr.length(), title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    itemHolder.txtTitle.setText(auditStyle);
                }
                String newsPersonId = list.get(position).get("teacherId").toString();
                String teacherRights = application.getTeacherRight();
                // Deletion is offered when the news author is the current teacher, or when the
                // character at index 17 of the rights string is "1". The string must be at least
                // 18 characters long, or substring throws an exception the JSONException catch
                // does not handle.
                if (!newsPersonId.equals(application.getTeacherId()) && !teacherRights.substring(17, 18).equals("1")) {

                    itemHolder.imgAvatar.setOnLongClickListener(null);
                    itemHolder.txtTitle.setOnLongClickListener(null);
                    itemHolder.txtContent.setOnLongClickListener(null);

                } else {
                    // One listener serves all three views. It learns the row only from the view id
                    // set just below.
                    ItemLongClick longCliekListener = new ItemLongClick();
                    // Storing the position as the view id overwrites the layout id. The holder
                    // already keeps these view references, so later binds do not look them up by
                    // id.
                    itemHolder.imgAvatar.setId(position);
                    itemHolder.txtTitle.setId(position);
                    itemHolder.txtContent.setId(position);
                    itemHolder.imgAvatar.setOnLongClickListener(longCliekListener);
                    itemHolder.txtTitle.setOnLongClickListener(longCliekListener);
                    itemHolder.txtContent.setOnLongClickListener(longCliekListener);
                }
                // This try catches every Exception, so a malformed praise field skips the rest of
                // the praise setup while images and comments below still render.
                try {
                    String hasPraise = list.get(position).get("hasPraise").toString();
                    String praiseCount = list.get(position).get("praiseCount").toString();
                    JSONArray praiseArray = (JSONArray) list.get(position).get("praises");
                    if (hasPraise.equals("1")) {
                        itemHolder.btnPraise.setImageResource(R.drawable.praise_active);
                    } else {
                        itemHolder.btnPraise.setImageResource(R.drawable.praise_normal);
                    }
                    itemHolder.praiseCount.setText("赞(" + praiseCount + ")");
                    // The praise strip is not cleared by the reset above, so old avatars from a
                    // recycled row are removed here before rebuilding.
                    itemHolder.praiseImgs.removeAllViews();
                    for (int i = 0; i < praiseArray.length(); i++) {

                        JSONObject praiseObj = praiseArray.getJSONObject(i);
                        AQuery aqPraise = aq.recycle(convertView);
                        CLImageView imgPraiseAvatar = new CLImageView(context);
                        // Praise avatars are fixed at 80 by 80 pixels with small left and top
                        // margins, in a horizontal strip.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, 80);
                        layoutParams.leftMargin = 10;
                        layoutParams.topMargin = 5;
                        imgPraiseAvatar.setLayoutParams(layoutParams);
                        // Keeps the avatar file name on the view, so the un-praise callback can
                        // find this avatar by comparing it with the server's message.
                        imgPraiseAvatar.setImgSrc(praiseObj.getString("praiseAvator"));
                        aqPraise.id(imgPraiseAvatar).image(AjaxUrlUtil.avatar + "/" + praiseObj.getString("praiseAvator"), false, true, 0, R.drawable.image_missing, null, 0, 1);
                        itemHolder.praiseImgs.addView(imgPraiseAvatar);
                    }
                    // A final copy lets the anonymous listener and callback reach the holder of
                    // the row being bound.
                    final ClassNewsItemHolder itemHolder1 = itemHolder;
                    itemHolder.btnPraise.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Values are read at click time, so a second toggle sees the state the
                            // first toggle wrote back. Calling toString lets the count parse
                            // whether it is still the original string or the Integer stored by an
                            // earlier toggle.
                            String newsId = list.get(position).get("newsId").toString();
                            int count =Integer.valueOf(list.get(position).get("praiseCount").toString());
                            // The same request with kind "0" is sent for both praise and
                            // un-praise. The callback picks the direction from the local hasPraise
                            // flag, not from the response.
                            String praiseKind="0";
                            String url = AjaxUrlUtil.post_baby_praise;
                            try {
                                Map<String, Object> param = new HashMap<String, Object>();
                                param.put("pid", application.getTeacherId());
                                param.put("nid", newsId);
                                param.put("kind", praiseKind);
                                param.put("dbtype", application.getDbType());
                                System.out.println(url);
                                aq.ajax(url, param, JSONObject.class, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject json, AjaxStatus status) {
                                        // Only HTTP 200 counts as a reply. Any other status shows
                                        // a network-error toast and changes nothing.
                                        if (status.getCode() == 200) {
                                            try {
                                                // The response's message is used as the current
                                                // teacher's avatar file name, both to remove the
                                                // matching avatar and to add a new one.
                                                String teacherAvatar = json.getString("message");
                                                if (list.get(position).get("hasPraise").toString().equals("1")) {
                                                    itemHolder1.btnPraise.setImageResource(R.drawable.praise_normal);
                                                    // The decrement stops at zero: count 3 shows 2, and
                                                    // count 0 stays 0.
                                                    itemHolder1.praiseCount.setText("赞(" + (count > 0 ? count - 1 : count) + ")");
                                                    int counts = itemHolder1.praiseImgs.getChildCount();
                                                    // The child count is taken once before the loop, and
                                                    // every avatar whose stored source equals the
                                                    // message is removed from the strip.
                                                    for (int i = 0; i < counts; i++) {
                                                        View view = itemHolder1.praiseImgs.getChildAt(i);
                                                        if (view instanceof CLImageView) {
                                                            Log.e("img1", ((CLImageView) view).getImgSrc());
                                                            Log.e("img2", teacherAvatar);
                                                            if (((CLImageView) view).getImgSrc().equals(teacherAvatar)) {
                                                                itemHolder1.praiseImgs.removeView(view);
                                                            }
                                                        }
                                                    }
                                                    // Writing the new state into the row map keeps the
                                                    // next bind and the next click consistent with what
                                                    // is on screen.
                                                    list.get(position).put("hasPraise", "0");
                                                    list.get(position).put("praiseCount", (count > 0 ? count - 1 : count));
                                                } else {
                                                    itemHolder1.btnPraise.setImageResource(R.drawable.praise_active);
                                                    // Example: count 2 becomes 3, and the current
                                                    // teacher's avatar is appended at the end of the
                                                    // strip.
                                                    itemHolder1.praiseCount.setText("赞(" + (count + 1) + ")");
                                                    CLImageView imgPraiseAvatar = new CLImageView(context);
                                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, 80);
                                                    layoutParams.leftMargin = 10;
                                                    layoutParams.topMargin = 5;
                                                    imgPraiseAvatar.setLayoutParams(layoutParams);
                                                    imgPraiseAvatar.setImgSrc(teacherAvatar);
                                                    aq.id(imgPraiseAvatar).image(AjaxUrlUtil.avatar + "/" + teacherAvatar, false, true, 0, R.drawable.image_missing, null, 0, 1);
                                                    itemHolder1.praiseImgs.addView(imgPraiseAvatar);
                                                    list.get(position).put("hasPraise", "1");
                                                    list.get(position).put("praiseCount", (count + 1));
                                                }
                                            } catch (Exception ex) {
                                                Toast.makeText(context, "数据解析异常", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // getJSONArray throws when "img" is absent. The outer catch then also skips the
                // comment list and the comment button listener for this row.
                final JSONArray imgList = content.getJSONArray("img");
                // Thumbnails are laid out three per horizontal line. With 5 images: index 0 starts
                // a line, index 2 (2 % 3 == 2) adds that full line, index 3 starts a new one, and
                // index 4 is the last image, so its partial line of two is added.
                if (imgList.length() > 0) {
                    LinearLayout line = null;
                    for (int i = 0; i < imgList.length(); i++) {
                        if (i % 3 == 0) {
                            line = new LinearLayout(context);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT

                        );
                        line.setOrientation(LinearLayout.HORIZONTAL);           //设置线性布局方向为 横向
                        JSONObject imgObj = (JSONObject) imgList.get(i);
                        AQuery imgAq = aq.recycle(convertView);
                        ImageView img = new ImageView(context);
                        // Thumbnails are fixed at 160 by 160 pixels with 10-pixel left and top
                        // margins.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(160, 160);
                        layoutParams.leftMargin = 10;
                        layoutParams.topMargin = 10;
                        img.setLayoutParams(layoutParams);
                        // The thumbnail URL is base/teacherId/thumb/file. The pager below uses the
                        // same path without /thumb for full-size images.
                        imgAq.id(img).image(AjaxUrlUtil.teacher_news_img + "/" + list.get(position).get("teacherId").toString() + "/thumb/" + imgObj.getString("url"), false, true, 0, R.drawable.image_missing, null, 0, 1);
                        // A per-iteration copy of the index, so each thumbnail opens the pager at
                        // its own image.
                        final int image_index = i;
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Builds the full-size URL array on each click, in the same
                                    // order as the thumbnails, so image_index lines up with it.
                                    String[] ingUrls = new String[imgList.length()];
                                    for (int i = 0; i < imgList.length(); i++) {
                                        JSONObject imgObj = (JSONObject) imgList.get(i);
                                        ingUrls[i] = AjaxUrlUtil.teacher_news_img + "/" + list.get(position).get("teacherId").toString() + "/" + imgObj.getString("url");
                                    }
                                    Intent intent = new Intent(context, ImagePagerActivity.class);
                                    intent.putExtra("images", ingUrls);
                                    intent.putExtra("image_index", image_index);
                                    ((ClassNewsActivity) context).startActivityForResult(intent, 0);
                                } catch (JSONException e) {

                                }
                            }
                        });
                        line.addView(img);

                        // A line is added when it holds three images, or earlier when this is the
                        // last image.
                        if (i % 3 == 2) {
                            itemHolder.imgContent.addView(line, params);

                        } else if (imgList.length() == i + 1) {
                            itemHolder.imgContent.addView(line, params);
                        }
                    }
                    // The image block is shown only when at least one image exists, so an empty
                    // array leaves it hidden from the reset.
                    itemHolder.imgContent.setVisibility(View.VISIBLE);
                    itemHolder.layoutContent.setVisibility(View.GONE);
                }
                try {
                    JSONArray comments = (JSONArray) list.get(position).get("comments");
                    // The reset above only hides the comment container, so its old children are
                    // removed here before the comments are rebuilt.
                    itemHolder.newsComments.removeAllViews();
                    for (int i = 0; i < comments.length(); i++) {
                        LinearLayout linear = new LinearLayout(convertView.getContext());
                        linear.setOrientation(LinearLayout.VERTICAL);
                        linear.setPadding(5, 0, 0, 0);
                        linear.setFocusable(false);
                        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 0);
                        JSONObject comment = comments.getJSONObject(i);
                        EmojiconTextView txtComments = new EmojiconTextView(convertView.getContext());
                        // The comment reads "name:info", and the name span runs up to the first
                        // colon. For "Ann:Hi", it colours characters 0 to 3.
                        String txt = comment.getString("commentName") + ":" + comment.getString("commentInfo");
                        SpannableStringBuilder style = new SpannableStringBuilder(txt);
                        style.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.txt_baby_name)), 0, txt.indexOf(":"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        txtComments.setText(style);
                        txtComments.setTextColor(context.getResources().getColor(R.color.txt_content));
                        txtComments.setBackgroundResource(R.drawable.comments_selector);
                        txtComments.setPadding(5, 12, 5, 0);
                        final String commentId = comment.getString("commentId");
                        // Tapping a comment opens the reply editor for it when the current teacher
                        // wrote the comment or authored the news item.
                        if (comment.getString("commentUser").equals(application.getTeacherId()) || newsPersonId.equals(application.getTeacherId())) {

                            txtComments.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((ClassNewsActivity) parentActivity).showEdit("reply", commentId);
                                }
                            });
                        }
                        // Only the current teacher's own comments get long-press deletion. The id
                        // carries the row position and the tag carries the comment id, both read
                        // by CommentLongClick.
                        if (comment.getString("commentUser").equals(application.getTeacherId())) {
                            CommentLongClick commentLongClickListener = new CommentLongClick();
                            txtComments.setId(position);
                            txtComments.setTag(comment.getString("commentId"));
                            txtComments.setOnLongClickListener(commentLongClickListener);
                        } else {
                            txtComments.setOnLongClickListener(null);
                        }

                        linear.addView(txtComments);
                        // Each comment object must have a replys array. Otherwise the
                        // JSONException ends the comment loop early and leaves only the comments
                        // built so far.
                        JSONArray replys = comment.getJSONArray("replys");
                        for (int j = 0; j < replys.length(); j++) {
                            JSONObject reply = replys.getJSONObject(j);
                            EmojiconTextView txtReply = new EmojiconTextView(convertView.getContext());
                            String txt1;
                            // A reply by someone other than the commenter reads "replier 回复
                            // commenter:info". A reply by the commenter drops the second name.
                            if (!comment.getString("commentName").equals(reply.getString("replyName"))) {
                                txt1 = reply.getString("replyName") + " 回复 " + comment.getString("commentName") + ":" + reply.getString("replyInfo");

                            } else {
                                txt1 = reply.getString("replyName") + " 回复 :" + reply.getString("replyInfo");
                            }
                            SpannableStringBuilder style1 = new SpannableStringBuilder(txt1);
                            // The marker " 回复 " is 4 characters long, so the second span starts 4
                            // past it and ends at the first colon. For "Bo 回复 Ann:ok", the spans
                            // are 0 to 2 ("Bo") and 6 to 9 ("Ann"). In the short form, both ends
                            // are equal and nothing is coloured.
                            style1.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.txt_baby_name)), 0, txt1.indexOf(" 回复 "), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            style1.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.txt_baby_name)), txt1.indexOf(" 回复 ") + 4, txt1.indexOf(":"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            txtReply.setText(style1);
                            txtReply.setTextColor(context.getResources().getColor(R.color.txt_content));
                            txtReply.setBackgroundResource(R.drawable.comments_selector);
                            txtReply.setPadding(5, 0, 0, 0);
                            // Tapping a reply opens the editor for its parent comment's id, not
                            // the reply's id.
                            if (comment.getString("commentUser").equals(application.getTeacherId()) || newsPersonId.equals(application.getTeacherId())) {

                                txtReply.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((ClassNewsActivity) parentActivity).showEdit("reply", commentId);
                                    }
                                });
                            }
                            // Only the current teacher's own replies get long-press deletion, with
                            // the position as id and the reply id as tag for ReplayLongClick.
                            if (reply.getString("replyUser").equals(application.getTeacherId())) {
                                ReplayLongClick replayLongClickListener = new ReplayLongClick();
                                txtReply.setId(position);
                                txtReply.setTag(reply.getString("replyId"));

                                txtReply.setOnLongClickListener(replayLongClickListener);
                            } else {
                                txtReply.setOnLongClickListener(null);
                            }
                            linear.addView(txtReply);
                        }
                        itemHolder.newsComments.addView(linear);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The comment button passes "comment" and the news id to the activity's editor,
                // while taps on comments and replies pass "reply" and a comment id.
                final String newsId = list.get(position).get("newsId").toString();

                itemHolder.btnComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ClassNewsActivity) parentActivity).showEdit("comment", newsId);
                    }
                });

            } else if ("2".equals(dataKind)) {
                // Kind 2 uses the same three-per-line grid, but with a different base: /cut/ for
                // thumbnails and the plain base for full size, and no teacher id in the path. It
                // has no praise or comments.
                final JSONArray imgList = content.getJSONArray("img");

                if (imgList.length() > 0) {
                    LinearLayout line = null;
                    for (int i = 0; i < imgList.length(); i++) {
                        if (i % 3 == 0) {
                            line = new LinearLayout(context);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT

                        );
                        line.setOrientation(LinearLayout.HORIZONTAL);           //设置线性布局方向为 横向
                        JSONObject imgObj = (JSONObject) imgList.get(i);
                        AQuery imgAq = aq.recycle(convertView);
                        ImageView img = new ImageView(context);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(160, 160);
                        layoutParams.leftMargin = 10;
                        layoutParams.topMargin = 10;
                        img.setLayoutParams(layoutParams);
                        imgAq.id(img).image(AjaxUrlUtil.baby_class_img + "/cut/" + imgObj.getString("url"), false, true, 0, R.drawable.image_missing, null, 0, 1);
                        final int image_index = i;
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String[] ingUrls = new String[imgList.length()];
                                    for (int i = 0; i < imgList.length(); i++) {
                                        JSONObject imgObj = (JSONObject) imgList.get(i);
                                        ingUrls[i] = AjaxUrlUtil.baby_class_img + "/" + imgObj.getString("url");
                                    }
                                    Intent intent = new Intent(context, ImagePagerActivity.class);
                                    intent.putExtra("images", ingUrls);
                                    intent.putExtra("image_index", image_index);
                                    ((ClassNewsActivity) context).startActivityForResult(intent, 0);
                                } catch (JSONException e) {

                                }
                            }
                        });
                        line.addView(img);

                        if (i % 3 == 2) {
                            itemHolder.imgContent.addView(line, params);

                        } else if (imgList.length() == i + 1) {
                            itemHolder.imgContent.addView(line, params);
                        }
                    }
                    itemHolder.imgContent.setVisibility(View.VISIBLE);
                    itemHolder.layoutContent.setVisibility(View.GONE);
                }
            } else if ("3".equals(dataKind)) {
                // Kinds 3, 6, 7 and 8 show only the header, because the reset above has already
                // hidden every body section.
                itemHolder.layoutContent.setVisibility(View.GONE);
                itemHolder.imgContent.setVisibility(View.GONE);
            } else if ("4".equals(dataKind)) {
                try {
                    // Kind 4 shows the task text, or a fixed placeholder when taskContent is
                    // empty. If the field is missing, the sections stay visible with the empty
                    // text from the reset.
                    itemHolder.txtLinkTask.setVisibility(View.VISIBLE);
                    itemHolder.txtContent.setVisibility(View.VISIBLE);
                    itemHolder.layoutContent.setVisibility(View.VISIBLE);
                    if(content.getString("taskContent").equals("")){
                        itemHolder.txtContent.setText("无任务详细内容！");
                    }else {
                        itemHolder.txtContent.setText(content.getString("taskContent"));
                    }
                } catch (JSONException ee) {

                }
                itemHolder.imgContent.setVisibility(View.GONE);
                itemHolder.imgBehave.setVisibility(View.GONE);

            } else if ("5".equals(dataKind)) {
                // Kind 5 shows a good icon when behave is "1" and a bad icon for any other value,
                // followed by the info text. Visibility is set before the reads, so a missing
                // field leaves the sections visible but unfilled.
                itemHolder.layoutContent.setVisibility(View.VISIBLE);
                itemHolder.imgBehave.setVisibility(View.VISIBLE);
                itemHolder.txtContent.setVisibility(View.VISIBLE);
                String behave = content.getString("behave");
                if (behave.equals("1")) {
                    itemHolder.imgBehave.setImageResource(R.drawable.behave_good);
                } else {
                    itemHolder.imgBehave.setImageResource(R.drawable.behave_bad);
                }
                itemHolder.txtContent.setText(content.getString("info"));
                itemHolder.imgContent.setVisibility(View.GONE);
            } else if ("6".equals(dataKind)) {
                itemHolder.layoutContent.setVisibility(View.GONE);
                itemHolder.imgContent.setVisibility(View.GONE);
            } else if ("7".equals(dataKind)) {
                itemHolder.layoutContent.setVisibility(View.GONE);
                itemHolder.imgContent.setVisibility(View.GONE);
            } else if ("8".equals(dataKind)) {
                itemHolder.layoutContent.setVisibility(View.GONE);
                itemHolder.imgContent.setVisibility(View.GONE);
            } else if ("9".equals(dataKind)) {
                // Kind 9 makes the title, time and knowledge label all open the same knowledge
                // item. The id travels in each view's tag, and the reset clears these click
                // listeners on the next bind.
                itemHolder.layoutContent.setVisibility(View.GONE);
                itemHolder.imgContent.setVisibility(View.GONE);
                itemHolder.txtKnowledge.setVisibility(View.VISIBLE);
                View.OnClickListener listenner = new knowledgeClick();
                String knowledge = content.getString("knowledge");
                itemHolder.txtTitle.setTag(knowledge);
                itemHolder.txtTime.setTag(knowledge);
                itemHolder.txtKnowledge.setTag(knowledge);
                itemHolder.txtTitle.setOnClickListener(listenner);
                itemHolder.txtTime.setOnClickListener(listenner);
                itemHolder.txtKnowledge.setOnClickListener(listenner);
            }
        } catch (JSONException e) {

        }
        return convertView;
    }

    /**
     * Reads the knowledge id from the clicked view's tag, set during binding, and passes it as
     * "id" to the knowledge screen.
     */
    class knowledgeClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String knowlege = v.getTag().toString();
            Intent intent = new Intent();
            intent.putExtra("id", knowlege);
            intent.setClass(context, ClassNewsKnowledgeActivity.class);
            ((ClassNewsActivity) context).startActivityForResult(intent, 0);
        }
    }

    /**
     * Offers deletion of a whole news row. The row position comes from the view id set in getView,
     * and the news id is read when the long press happens.
     */
    class ItemLongClick implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(final View v) {

            final String newsId = list.get(v.getId()).get("newsId").toString();
            AlertDialog deleteDialog = new AlertDialog.Builder(parentActivity).
                    setTitle("删除动态").
                    setMessage("您确定删除该条动态吗？").
                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A fresh AQuery bound to the activity, separate from the adapter's
                            // shared one.
                            AQuery aq = new AQuery(parentActivity);
                            final String url = AjaxUrlUtil.del_classnews;
                            Map<String, Object> param = new HashMap<String, Object>();
                            param.put("cnId", newsId);//消息id
                            param.put("dbtype", application.getDbType());
                            System.out.println(url + "///" + newsId);
                            aq.ajax(url, param, JSONObject.class, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    // A non-200 status is ignored with no message, and the list is
                                    // left as it was.
                                    if (status.getCode() == 200) {
                                        try {
                                            // On success, the entry at the stored position is
                                            // removed from the activity's list and the activity's
                                            // adapter is told to redraw.
                                            if ("success".equals(json.getString("result"))) {

                                                ((ClassNewsActivity) parentActivity).list.remove(v.getId());
                                                ((ClassNewsActivity) parentActivity).classNewsAdapter.notifyDataSetChanged();
                                                Toast.makeText(parentActivity, "删除动态成功！", Toast.LENGTH_SHORT).show();

                                            } else {
                                                Toast.makeText(parentActivity, "动态删除失败！", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(parentActivity, "动态删除失败！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }
                    }).
                    setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            deleteDialog.show();


            // Returning true consumes the long press, so no click fires after it.
            return true;
        }
    }

    /**
     * Deletes one of the current teacher's own comments. The comment id is the view's tag, and the
     * row position is its id.
     */
    class CommentLongClick implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(final View v) {

            final String commentId = v.getTag().toString();
            final MyCustomDialog alertDialog = new MyCustomDialog(parentActivity);
            alertDialog.setTitle("删除评论");
            // The prompt quotes the text after the first colon: "Ann:Hi" asks about "Hi".
            alertDialog.setMessage("您确定删除【"+((EmojiconTextView) v).getText().toString().substring(((EmojiconTextView) v).getText().toString().indexOf(":")+1)+"】吗？");
            alertDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AQuery aq = new AQuery(parentActivity);
                    final String url = AjaxUrlUtil.del_classnews_comment;
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("cncId", commentId);

                    params.put("dbtype", application.getDbType());
                    System.out.println(url + "|||" + commentId);
                    aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            int code = status.getCode();
                            try {
                                // A 200 status with a result other than success does nothing:
                                // there is no toast and the dialog stays open.
                                if (code == 200 && "success".equals(json.getString("result"))) {
                                    System.out.println("ClassNewsLessonActivity");
                                    // Copies every comment except the deleted one into a new
                                    // array, stores it back under comments in the row at the
                                    // stored position, and redraws.
                                    JSONArray comments = (JSONArray) ((ClassNewsActivity) parentActivity).list.get(v.getId()).get("comments");
                                    JSONArray newComments = new JSONArray();
                                    for (int i = 0; i < comments.length(); i++) {
                                        if (!((JSONObject) comments.get(i)).getString("commentId").equals(v.getTag().toString())) {
                                            newComments.put(comments.get(i));
                                        }
                                    }
                                    ((ClassNewsActivity) parentActivity).list.get(v.getId()).put("comments", newComments);
                                    ((ClassNewsActivity) parentActivity).classNewsAdapter.notifyDataSetChanged();
                                  // The dialog is dismissed only after a successful delete.
                                  alertDialog.dismiss();
                                   Toast.makeText(context, "删除评论成功！",Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(context, "评论删除失败！", Toast.LENGTH_SHORT).show();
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

            return true;
        }
    }

    /**
     * Deletes one of the current teacher's own replies, using the reply id from the tag and the
     * row position from the id.
     */
    class ReplayLongClick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(final View v) {
            final String replyId = v.getTag().toString();
            final MyCustomDialog alertDialog = new MyCustomDialog(parentActivity);
            alertDialog.setTitle("删除回复");
            alertDialog.setMessage("您确定删除【"+((EmojiconTextView) v).getText().toString().substring(((EmojiconTextView) v).getText().toString().indexOf(":")+1)+"】吗？");
            alertDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AQuery aq = new AQuery(parentActivity);
                    final String url = AjaxUrlUtil.del_classnews_reply;
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("cnrId", replyId);
                    params.put("dbtype", application.getDbType());
                    System.out.println(url + "///" + replyId);
                    aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            int code = status.getCode();
                            try {
                                if (code == 200 && "success".equals(json.getString("result"))) {
                                    JSONArray comments = (JSONArray) ((ClassNewsActivity) parentActivity).list.get(v.getId()).get("comments");
                                    JSONArray newComments = new JSONArray();
                                    for (int i = 0; i < comments.length(); i++) {
                                        JSONArray replys = ((JSONObject) comments.get(i)).getJSONArray("replys");
                                        JSONArray newReplys = new JSONArray();
                                        for (int j = 0; j < replys.length(); j++) {
                                            // The tag is the reply id string set during binding,
                                            // so equals compares two strings.
                                            if (!((JSONObject) replys.get(j)).getString("replyId").equals(v.getTag())) {
                                                newReplys.put(replys.get(j));

                                            }
                                        }
                                        // JSONObject.put returns the same object, so each original
                                        // comment gets its filtered replies in place and is then
                                        // added to the new array.
                                        newComments.put(((JSONObject) comments.get(i)).put("replys", newReplys));
                                    }
                                    System.out.println(">>>>>" + newComments.toString());
                                    ((ClassNewsActivity) parentActivity).list.get(v.getId()).put("comments", newComments);
                                    ((ClassNewsActivity) parentActivity).classNewsAdapter.notifyDataSetChanged();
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

            return true;
        }
    }
}
