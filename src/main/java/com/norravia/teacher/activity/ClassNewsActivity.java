/*
 * Shows the class news feed in a pull-to-refresh list and lets the teacher add a comment to a news
 * item, or a reply to a comment, through an inline text box with an emoji panel. onResume builds a
 * new adapter over the shared list and loads page 1. Pulling down resets to page 1, and pulling up
 * loads the next page while hasMore is set. showEdit records addType and the target id and opens
 * the box. The send button then posts to the comment or reply URL and patches the matching item's
 * JSON arrays in place instead of reloading. hideEdit closes the box.
 */
package com.norravia.teacher.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.adapter.ClassNewsAdapter;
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

/**
* 功能： 班级动态
 */
public class ClassNewsActivity extends FragmentActivity implements
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    /**手势判断*/
    public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
    public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
      /**
       * Request code for the add-news screen; it has the same value as MODE_PULL_DOWN_TO_REFRESH.
       */
      public static final int NEWS_REFRESH = 0x1;
      /**评论编辑框是否显示*/
      public static boolean editIsShow = false;
    /**控件*/
    private NoahApplication application;
    /**
     * Public, together with the adapter and list below, so other objects holding this activity can
     * reach them.
     */
    public PullToRefreshListView plvNews = null;
    public ClassNewsAdapter classNewsAdapter = null;
    /**
     * Backing data shared with ClassNewsAdapter: one map per news item. The "comments" entry holds
     * the JSONArray parsed from the response, and the send callback appends to it directly.
     */
    public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * Replaced with a new AQuery on each send. onResume hands the current one to the new adapter.
     */
    private AQuery aq = null;
    private ListView lvNews = null;
    private TextView txtNoval = null;
    
    /**分页信息*/    
    private int currentPage = 1;
    /**
     * Used both as the page size sent in the URL and as the threshold for a short page. Fewer than
     * 10 items in a response clears hasMore.
     */
    private int pageCount = 10; 
    /**
     * Once false, a pull-up only shows the no-more toast and ends the refresh, without a request.
     */
    private boolean hasMore = true;

    /**新增文字编辑*/
  private LinearLayout editNewsLayout = null;
  private Button btnAddNews = null;
  private ImageButton btnShowEmoji = null;
  private EmojiconEditText txtNews = null;
  /**
   * Tracks which of the emoji panel and the soft keyboard is showing, so the emoji button knows
   * which way to toggle.
   */
  boolean isEmojiShow = false;
  
  /**
   * Set by showEdit. The send handler treats "comment" as a comment and any other value, including
   * the initial empty string, as a reply.
   */
  private String addType = "";
  /**
   * News id that a new comment attaches to. It is kept until a later "comment" showEdit overwrites
   * it.
   */
  private String nId = "";
  /**
   * Comment id that a new reply attaches to. It is kept until a later "reply" showEdit overwrites
   * it.
   */
  private String cId = "";
  
    /** 系统方法 -- 创建activity*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_news);
        
        AppManager.getAppManager().addActivity(this);
        
        application = (NoahApplication) getApplication();
        aq = new AQuery(this);

        // 实例控件
        Button btnBack = (Button) findViewById(R.id.btn_class_news_back);
        Button btnEdit = (Button) findViewById(R.id.btn_class_news_edit);
          txtNoval = (TextView) findViewById(R.id.txt_class_news_noval);
        plvNews = (PullToRefreshListView) findViewById(R.id.lv_class_news_list);
          
        editNewsLayout = (LinearLayout) findViewById(R.id.edit_news_layout);
          btnShowEmoji = (ImageButton) findViewById(R.id.edit_news_btn_pre);
          btnAddNews = (Button) findViewById(R.id.edit_news_btn_add);
          txtNews = (EmojiconEditText) findViewById(R.id.edit_news_txt_info);
          
        // 设置控件事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("newsType", "classnews");
                intent.setClass(ClassNewsActivity.this, AddNewsActivity.class);
                // When this activity returns to the front, onResume reloads page 1,
                // so the new post shows up.
                startActivityForResult(intent, NEWS_REFRESH);
            }
        });

        // Keeps the list scrollable while a load is running.
        plvNews.setDisableScrollingWhileRefreshing(false);
        plvNews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(int currentMode) {
                // Any mode other than MODE_PULL_DOWN_TO_REFRESH is handled as a pull-up, which
                // asks for the next page.
                if (currentMode == MODE_PULL_DOWN_TO_REFRESH) {
                    // Going back to page 1 makes LoadList's callback empty list before adding the
                    // response, so the feed is replaced rather than extended.
                    currentPage = 1;
                    hasMore = true;
                    LoadList();
                } else {
                      if(hasMore)
                      {
                          LoadList();
                      }
                      else
                      {
                          // With nothing left to load, say so; the refresh started by the pull
                          // must still be ended here.
                          Toast.makeText(ClassNewsActivity.this, "无更多动态", Toast.LENGTH_SHORT).show();
                          plvNews.onRefreshComplete();
                      }
                }
            }
        });
          
          // Touching the feed closes an open edit box. Returning false lets the list still scroll
          // and receive clicks.
          plvNews.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(editIsShow)
                {
                    hideEdit();
                }
                return false;
            }
        });
          
          // Touching the text box switches from the emoji panel back to the keyboard. Returning
          // false leaves focus and cursor handling to the EditText.
          txtNews.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1)
            {
                isEmojiShow = false;
                  InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtNews, InputMethodManager.SHOW_FORCED);
                findViewById(R.id.emojicons).setVisibility(View.GONE);
                  return false;
            }
        });
          
          // On the first press the keyboard is hidden and the panel shown. The next press reverses
          // this, and isEmojiShow flips each time.
          btnShowEmoji.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if(!isEmojiShow)
                {
                    isEmojiShow = true;
                      InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtNews.getWindowToken(), 0);
                    findViewById(R.id.emojicons).setVisibility(View.VISIBLE);
                }
                else
                {
                    isEmojiShow = false;
                      InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtNews, InputMethodManager.SHOW_FORCED);
                    findViewById(R.id.emojicons).setVisibility(View.GONE);
                }
            }
        });
          // The emoji fragment is placed into R.id.emojicons once here. After that the panel is
          // shown and hidden only through its visibility.
          setEmojiconFragment(false);
          
          btnAddNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is rejected with a toast and nothing is sent. The
                // box stays open.
                if("".equals(txtNews.getText().toString().trim()))
                {
                    Toast.makeText(ClassNewsActivity.this, "请输入文字信息!", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String txtInput = StringUtil.replace(txtNews.getText().toString().trim());
                    try
                    {
                        aq = new AQuery(ClassNewsActivity.this);

                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("uid", application.getTeacherId());
                        params.put("info", txtInput);
                        params.put("kind", "0");
                        String url = AjaxUrlUtil.post_classnews_reply;  // 加回复
                        // For "comment", the request goes to the comment URL with nid = nId.
                        // Otherwise the reply URL is kept and cid = cId is sent instead.
                        if("comment".equals(addType))                // 加评论
                        {
                            url = AjaxUrlUtil.post_classnews_comment;
                            params.put("nid", nId);
                        }
                        else
                        {
                            params.put("cid", cId);
                        }
                        
                        params.put("dbtype", application.getDbType());

                        final ProgressDialog dialog = new ProgressDialog(ClassNewsActivity.this);
                        dialog.setMessage("提交中...");
                        // aq.progress(dialog) shows the dialog while the POST runs. The callback
                        // receives the parsed JSONObject, or null on failure.
                        aq.progress(dialog).ajax(url, params, JSONObject.class,
                                new AjaxCallback<JSONObject>() {

                                    @Override
                                    public void callback(String url,
                                            JSONObject json, AjaxStatus status) {
                                        // With no JSON (for example a network failure), only a
                                        // toast is shown. The box stays open with the typed text,
                                        // so it can be sent again.
                                        if (json == null) {
                                            Toast.makeText(ClassNewsActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        try {
                                            String result = json
                                                    .getString("result");
                                            if ("success".equals(result)) {
                                                // The response carries the newsId and the new
                                                // comment object. The loop finds the list entry with
                                                // the same newsId and appends to its comments array.
                                                // The adapter reads that same array, so
                                                // notifyDataSetChanged is enough to show it. If no
                                                // entry matches, nothing is appended.
                                                if("comment".equals(addType))      // 加评论
                                                {
                                                    String newsId = json.getString("newsId");
                                                    JSONObject comment = json.getJSONObject("comment");
                                                    for(int i=0;i<list.size();i++)
                                                    {
                                                        if (list.get(i).get("newsId").toString().equals(newsId))
                                                        {
                                                            JSONArray comments = (JSONArray) list.get(i).get("comments");
                                                            comments.put(comment);
                                                            break;
                                                        }
                                                    }
                                                    classNewsAdapter.notifyDataSetChanged();
                                                }
                                                else                                  // 加回复
                                                {
                                                      // For a reply, the loop first finds the news item by
                                                      // newsId, then the comment by commentId within it,
                                                      // and appends to that comment's "replys" array. The
                                                      // outer loop stops at the first matching news item
                                                      // even when no comment in it matches.
                                                      String newsId = json.getString("newsId");
                                                    String commentId = json.getString("commentId");
                                                    JSONObject reply = json.getJSONObject("reply");
                                                    for(int i=0;i<list.size();i++)
                                                    {
                                                        if (list.get(i).get("newsId").toString().equals(newsId))
                                                        {
                                                            JSONArray comments = (JSONArray) list.get(i).get("comments");
                                                            for(int j=0;j<comments.length();j++)
                                                            {
                                                                JSONObject comment = (JSONObject) comments.get(j);
                                                                String tmpId = comment.getString("commentId");
                                                                if (commentId.equals(tmpId))
                                                                {
                                                                    JSONArray items = ((JSONObject) ((JSONArray) list.get(i).get("comments")).get(j)).getJSONArray("replys");
                                                                    items.put(reply);
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    classNewsAdapter.notifyDataSetChanged();
                                                }
                                                // The box closes and its text is cleared only on a
                                                // "success" result.
                                                hideEdit();
                                              }

                                              // The server's "message" is shown for every parsed
                                              // response, success or not. A missing "message" key
                                              // falls into the catch below.
                                              Toast.makeText(
                                                      ClassNewsActivity.this,
                                                      json.getString("message"),
                                                      Toast.LENGTH_SHORT)
                                                      .show();

                                      } catch (JSONException e1) {
                                        dialog.dismiss();
                                        Toast.makeText(ClassNewsActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    }
                    catch(Exception e)
                    {
                        // Exceptions raised while building or starting the request are only
                        // logged. No toast is shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /** 系统方法 -- activity 获得焦点*/
    @Override
    protected void onResume() {
        super.onResume();

        // 初始化列表信息
        currentPage = 1;
        hasMore = true;
        classNewsAdapter = new ClassNewsAdapter(this, list, aq);
        lvNews = plvNews.getRefreshableView();
        lvNews.setAdapter(classNewsAdapter);
          // The close-on-touch listener is also attached to the inner ListView returned by
          // getRefreshableView.
          lvNews.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(editIsShow)
                {
                    hideEdit();
                }
                return false;
            }
        });
          
        LoadList();
    }

    /** 方法 -- 加载列表信息*/
    private void LoadList() {
        // The path segments are, in order: class id, teacher id, page size, page number, dbType.
        // For example, the second page becomes …/classId/teacherId/10/2/dbType.
        String url = AjaxUrlUtil.get_classnews + "/" + application.getClassId() + "/" + application.getTeacherId() + "/" + pageCount + "/" + currentPage + "/" + application.getDbType();
        System.out.println(url);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                // On a non-200 status the empty-state text appears only when page 1 was requested.
                // currentPage is left unchanged, so the next pull asks for the same page again.
                if (status.getCode() != 200) {
                    Toast.makeText(ClassNewsActivity.this, "网络连接异常！",
                            Toast.LENGTH_SHORT).show();
                    if (currentPage == 1) {
                        txtNoval.setVisibility(View.VISIBLE);
                    }
                    plvNews.onRefreshComplete();
                    return;
                }

                try {
                        // A response counts as a page of data only when the JSON is present,
                        // result is "success", and "list" is non-empty. A missing "result" or
                        // "list" key throws and is handled by the catch.
                        if (json != null && "success".equals(json.getString("result"))
                                && json.getJSONArray("list").length() > 0) {
                            JSONArray newsList = json.getJSONArray("list");
                            if (currentPage == 1) {
                                list.removeAll(list);
                            }

                            // For example, 7 items with pageCount 10 clears hasMore, so later
                            // pull-ups stop requesting.
                            if (newsList.length() < pageCount) {
                                hasMore = false;
                            }

                            // Each item is copied into a map, with tId, tAvatar and tName stored
                            // as teacherId, teacherImg and teacherName. content, comments and
                            // praises stay as JSON objects or arrays. A missing key throws partway
                            // through, and items added before it remain in the list.
                            for (int i = 0; i < newsList.length(); i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                JSONObject news = (JSONObject) newsList.get(i);
                                map.put("newsId", news.getString("newsId"));
                                map.put("teacherId", news.getString("tId"));
                                map.put("teacherImg", news.getString("tAvatar"));
                                map.put("teacherName", news.getString("tName"));
                                map.put("title", news.getString("title"));
                                  map.put("time", news.getString("time"));
                                map.put("dataKind", news.getString("dataKind"));
                                map.put("content", news.getJSONObject("content"));
                                map.put("isTop", news.getString("isTop"));
                                map.put("comments", news.getJSONArray("comments"));
                                map.put("hasPraise", news.getString("hasPraise"));
                                map.put("praiseCount", news.getString("praiseCount"));
                                map.put("praises", news.getJSONArray("praises"));
                                map.put("auditStatus", news.getString("auditStatus"));
                                list.add(map);
                            }

                            if (currentPage == 1) {
                                plvNews.setRefreshing();
                                  txtNoval.setVisibility(View.GONE);
                            }

                            Toast.makeText(ClassNewsActivity.this, "加载完成",
                                    Toast.LENGTH_SHORT).show();
                            classNewsAdapter.notifyDataSetChanged();
                            // currentPage advances only after a non-empty page, so an empty or
                            // failed load does not skip a page.
                            currentPage += 1;
                        } else {
                            // 第一页无数据
                            if(currentPage == 1)
                            {
                                  txtNoval.setVisibility(View.VISIBLE);
                            }
                            else   //列表有数据，没有新数据
                            {
                                Toast.makeText(ClassNewsActivity.this, "无更多动态", Toast.LENGTH_SHORT).show();
                                  hasMore = false;
                            }
                        }
                } catch (JSONException e) {
                    Toast.makeText(ClassNewsActivity.this, "数据解析异常", Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                } finally {
                    // The refresh animation is ended on every path after the status check,
                    // including parse errors.
                    plvNews.onRefreshComplete();
                }
            }
        };

        cb.url(url).type(JSONObject.class);

        // The dialog cannot be dismissed by back or by an outside touch, so it stays until the
        // request finishes.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("加载中...");
        aq.progress(dialog).ajax(cb);
    }
      
    /** 事件 -- 隐藏文字编辑框*/
      public void hideEdit()
      {
          // The flag is static, so it is shared by every instance of this activity.
          editIsShow = false;
          // imm is null until showEdit has run, and in that case hiding the keyboard is skipped.
          if(imm != null && imm.isActive())
            {
                imm.hideSoftInputFromWindow(txtNews.getWindowToken(), 0);
            }
          // Unsent text is discarded whenever the box closes, including when the feed is touched.
          txtNews.setText("");
          editNewsLayout.setVisibility(View.GONE);
      }
      
      /** 事件 -- 显示文字编辑框*/
      private InputMethodManager imm = null;
      /**
       * For "comment" and "reply", parm[0] must be present (a news id or a comment id
       * respectively). For any other type, no id is updated, yet the box still opens and a send is
       * treated as a reply.
       */
      public void showEdit(String type, String...parm)
      {
          editIsShow = true;
          editNewsLayout.setVisibility(View.VISIBLE);
          addType = type;
          if("comment".equals(type))
          {
              btnShowEmoji.setVisibility(View.VISIBLE);
            nId = parm[0];
          }
          else if("reply".equals(type))
          {
              btnShowEmoji.setVisibility(View.VISIBLE);
            cId = parm[0];
          }
          
          // The manager is kept in a field so hideEdit can reuse it.
          imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
            //显示软键盘    
          imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS); 
            // Focus is requested after the box is made visible, so the cursor lands in txtNews.
            txtNews.setFocusable(true);
          txtNews.setFocusableInTouchMode(true);
          txtNews.requestFocus();
      }
      
      private void setEmojiconFragment(boolean useSystemDefault) {
          getSupportFragmentManager()
                  .beginTransaction()
                  .replace(R.id.emojicons,
                          EmojiconsFragment.newInstance(useSystemDefault))
                  .commit();
      }

      @Override
      public void onEmojiconBackspaceClicked(View v) {
          // Backspace on the emoji panel is applied to txtNews.
          EmojiconsFragment.backspace(txtNews);
      }

      @Override
      public void onEmojiconClicked(Emojicon emojicon) {
          // The chosen emoji is inserted into txtNews.
          EmojiconsFragment.input(txtNews, emojicon);
      }
}
