/*
 * Main screen of the teacher app. A bottom bar swaps one of four freshly inflated layouts into the
 * `lin` container: class-news kinds, the baby-news feed, photo kinds and settings. A login flag in
 * the "data" preferences is checked in both onCreate and onResume and sends a logged-out user to
 * SplashActivity. The baby-news feed pages through a server list with AQuery into `list`, which
 * NewsListAdapter also reads; the edit bar (showEdit, the send button, hideEdit) posts comments or
 * replies and merges the server's answer into those rows. In settings, an avatar change runs
 * capture or pick, then startPhotoZoom crops, then onActivityResult starts UpdateAvatarTask, whose
 * background work is postFile's hand-built multipart upload.
 */
package com.norravia.teacher.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norravia.teacher.R;
import com.norravia.teacher.adapter.NewsListAdapter;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.ClassUtil;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.common.PictureUtil;
import com.norravia.teacher.common.StringUtil;
import com.norravia.teacher.common.Utils;
import com.norravia.teacher.emojicon.EmojiconEditText;
import com.norravia.teacher.emojicon.EmojiconGridFragment;
import com.norravia.teacher.emojicon.EmojiconsFragment;
import com.norravia.teacher.emojicon.emoji.Emojicon;
import com.norravia.teacher.widget.BottomBar;
import com.norravia.teacher.widget.PullToRefreshBase;
import com.norravia.teacher.widget.PullToRefreshListView;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the two emoji listener interfaces lets the EmojiconsFragment placed in
 * R.id.emojicons send each emoji tap and backspace to txtNews through the two callbacks at the end
 * of the class.
 */
public class MainActivity extends FragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private BottomBar bottomBar = null;
    private LinearLayout lin = null;
    private LayoutInflater inflater = null;
    /**
     * Records the tab last chosen on the bottom bar as one of "classnews", "babynews", "photo" or
     * "setting". It is written after the matching layout has been loaded.
     */
    private String nav = "classnews";

    /**
     * These layout and tip-image fields are reassigned every time loadClassNewsLayout inflates a
     * new copy, so they always refer to the most recently inflated views; the tip images stay null
     * until that method has run once, which is why getTip checks them for null.
     */
    private RelativeLayout classNewsLayout = null;// 班级动态
    private RelativeLayout classNewsBabyQuestionLayout = null;// 宝贝考题
    private RelativeLayout classNewsBabyLeaveLayout = null;// 请假
    private RelativeLayout classNewsBabyHealthLayout = null;// 宝贝体检
    private RelativeLayout classNewsTeacherHealthLayout = null;// 老师体检

    private RelativeLayout babyPhotoLayout = null;// 宝贝照片
    private RelativeLayout lessonPhotoLayout = null;// 课程照片

    private ImageView imgClassNewsTip = null;
    private ImageView imgBabyQuestionTip = null;
    private ImageView imgBabyLeaveTip = null;
    private ImageView imgBabyHealthTip = null;

    // 拍照
    private String imgName = "";
    /**
     * Request codes for startActivityForResult. onActivityResult reacts only to AVATAR_CAMERA,
     * AVATAR_ALBUM and AVATAR_CUT; results for any other code pass through it with no action.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    public static final int AVATAR_CAMERA = 4;// 拍照上传
    public static final int AVATAR_ALBUM = 5; // 相册
    public static final int AVATAR_CUT = 6; // 裁切
    /**
     * Static, so one decoded bitmap is shared by every instance of this activity; onCreate decodes
     * it from a drawable on each creation.
     */
    public static Bitmap bimap;
    public static final int NONE = 0;

    /**
     * Path of the file the crop activity writes to, set by createTempFile as a side effect of
     * startPhotoZoom; an empty value means no crop is pending, onActivityResult uploads only when
     * it is non-empty, and a successful upload clears it again.
     */
    private String cutAvatarPath = "";
    /**
     * Progress dialog of the avatar upload: UpdateAvatarTask creates it in onPreExecute and
     * dismisses it in onPostExecute, so those two must run in that order on the same task.
     */
    private ProgressDialog dialog = null;
    /**
     * Stays null until showEdit first fetches the input method service; hideEdit tests for null
     * because it is also called on layout load, before any edit bar has been shown.
     */
    private InputMethodManager imm = null;

    // 宝贝动态
    private RelativeLayout babyNewsLayout = null;
    private Button btnMyNews = null;
    private Button btnClassNews = null;
    private PullToRefreshListView lvBabyNews = null;
    private TextView babyNewsNoVal = null;
    private LinearLayout editNewsLayout = null;
    private ImageButton btnCamera = null;
    private Button btnAddNews = null;
    private ImageButton btnShowEmoji = null;
    private EmojiconEditText txtNews = null;
    /**
     * True while the emoji panel replaces the soft keyboard; the emoji button flips it, and
     * touching the text field or hideEdit resets it to false.
     */
    private boolean isEmojiShow = false;
    private LinearLayout editNewsImgLayout = null;
    private ImageView newsImg = null;
    /**
     * Static flag that showEdit sets; while it is true, any touch on the news list closes the edit
     * bar through hideEdit.
     */
    public static boolean editIsShow = false;
    private String newsImgPath = "";
    /**
     * One of "news", "comment" or "reply", stored by showEdit; the send button posts to the
     * comment endpoint only for "comment" and to the reply endpoint for every other value.
     */
    private String addType = "news";
    /**
     * Target ids for the next post: nId is the news id sent with a comment, cId the comment id
     * sent with a reply; both are taken from showEdit's first extra argument.
     */
    private String nId = "";
    private String cId = "";

    /**
     * "my" or "class", chosen by babyNewsNavChange; LoadBabyNewsList builds a different URL for
     * each value.
     */
    private String babyNewsNavType = "class";
    /**
     * `list` holds one map per news row and is handed to the adapter by reference, so adding,
     * clearing or mutating rows followed by notifyDataSetChanged is how every change reaches the
     * screen.
     */
    public NewsListAdapter newsListAdapter = null;
    public ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * Paging state for the feed: currentPage is 1-based and advances after each non-empty page,
     * pageCount is the page size sent to the server, and hasMore turns false once a page comes
     * back short. With 23 rows the pages hold 10, 10 and 3; after the third, hasMore is false and
     * a pull only stops the refresh spinner.
     */
    private int currentPage = 1;
    private int pageCount = 10;
    private boolean hasMore = true;

    private NoahApplication application;
    /**
     * Shared AQuery handle that almost every network method replaces with a new instance before
     * its request; the adapter and the settings callbacks use whichever instance was stored last.
     */
    private AQuery aq = null;

    /**
     * Startup order: crash reporting, the login check, the application reference, the placeholder
     * bitmap, the AQuery cache directory, the bottom-bar wiring, and finally the first tab.
     * finish() only schedules the end of the activity, so the setup below still runs in this call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Bugly Tencent - start
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        //Bugly Tencent - end

        setContentView(R.layout.activity_main);

        // 判断是否登录
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        // A missing "login" key falls back to "no", so a fresh install counts as logged out.
        String login = preferences.getString("login", "no");
        if (login.equals("no")) {
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

        // The application object carries the teacher id, class id, db type and profile fields that
        // every URL and form below is built from.
        application = (NoahApplication) this.getApplication();

        inflater = getLayoutInflater();
        bimap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_addpic_unfocused);

        setContentView(R.layout.activity_main);
        AppManager.getAppManager().addActivity(this);

        // 设置缓存文件
        File ext = Environment.getExternalStorageDirectory();
        // AQuery caches downloads in a "noah" folder under the external storage root; the folder
        // is created by neither this code nor the call.
        File cacheDir = new File(ext, "noah");
        AQUtility.setCacheDir(cacheDir);

        // `lin` is the single container that each load*Layout method empties and refills, so only
        // one tab's views are attached at a time.
        lin = (LinearLayout) findViewById(R.id.reload);
        bottomBar = (BottomBar) findViewById(R.id.bottom_bar_main);
        // Positions 0 to 3 map to the four tabs. After every switch getTip runs again, because the
        // class-news layout may just have been re-inflated with fresh tip images that still need
        // their visibility set.
        bottomBar.setOnItemChangedListener(new BottomBar.OnItemChangedListener() {
            @Override
            public void onItemChanged(int position) {
                switch (position) {
                    case 0:
                        loadClassNewsLayout();
                        nav = "classnews";
                        break;
                    case 1:
                        loadBabyNewsLayout();
                        nav = "babynews";
                        break;
                    case 2:
                        loadPhotoLayout();
                        nav = "photo";
                        break;
                    case 3:
                        loadSettingLayout();
                        nav = "setting";
                        break;
                }

                getTip();
            }
        });
        // The first tab is marked selected and then loaded explicitly here.
        bottomBar.setSelectedState(0);
        loadClassNewsLayout();
    }

    /**
     * Runs on every return to this screen. A logged-out user is sent to the splash screen;
     * otherwise the badges are refreshed and the push-channel binding is reported to the server
     * again.
     */
    @Override
    protected void onResume() {
        // 判断是否登录
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        String login = preferences.getString("login", "no");
        if (login.equals("no")) {
            Intent intent = new Intent(MainActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            getTip();
            updatePush();
        }
        super.onResume();
    }

    /**
     * 加载班级动态布局
     */
    public void loadClassNewsLayout() {
        // The layout is inflated with no parent and its root found by id, then placed in `lin` in
        // place of the previous tab. Each of the five entries opens its own activity with request
        // code 0, which onActivityResult ignores.
        LinearLayout classNewsKindListLayout = (LinearLayout) inflater
                .inflate(R.layout.class_news_kind_list, null)
                .findViewById(R.id.class_news_kind_list_layout);

        lin.removeAllViews();
        lin.addView(classNewsKindListLayout);

        classNewsLayout = (RelativeLayout) classNewsKindListLayout
                .findViewById(R.id.class_news_layout);

        classNewsBabyQuestionLayout = (RelativeLayout) classNewsKindListLayout
                .findViewById(R.id.baby_question_layout);

        classNewsBabyLeaveLayout = (RelativeLayout) classNewsKindListLayout
                .findViewById(R.id.baby_leave_layout);

        classNewsBabyHealthLayout = (RelativeLayout) classNewsKindListLayout
                .findViewById(R.id.baby_health_layout);

        classNewsTeacherHealthLayout = (RelativeLayout) classNewsKindListLayout
                .findViewById(R.id.teacher_health_layout);

        imgClassNewsTip = (ImageView) classNewsKindListLayout
                .findViewById(R.id.class_news_tip);

        imgBabyQuestionTip = (ImageView) classNewsKindListLayout
                .findViewById(R.id.baby_question_tip);

        imgBabyHealthTip = (ImageView) classNewsKindListLayout
                .findViewById(R.id.baby_health_tip);

        imgBabyLeaveTip = (ImageView) classNewsKindListLayout
                .findViewById(R.id.baby_leave_tip);

        // Only this entry first reports kind "1" as read through updateRemark, so the next getTip
        // can clear the class-news badge; the other entries open without reporting anything.
        classNewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRemark("1");
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ClassNewsActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        classNewsBabyQuestionLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this,
                                ClassNewsBabyQuestionActivity.class);
                        startActivityForResult(intent, 0);
                    }
                });

        classNewsBabyLeaveLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this,
                                ClassNewsBabyLeaveActivity.class);
                        startActivityForResult(intent, 0);
                    }
                });

        classNewsBabyHealthLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this,
                                ClassNewsBabyHealthActivity.class);
                        startActivityForResult(intent, 0);
                    }
                });

        classNewsTeacherHealthLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this,
                                ClassNewsTeacherHealthActivity.class);
                        startActivityForResult(intent, 0);
                    }
                });
    }

    /**
     * Reports kind "5" as read, inflates the feed layout, wires the edit bar and emoji panel, and
     * then starts loading the "class" feed.
     */
    public void loadBabyNewsLayout() {
        updateRemark("5");

        babyNewsLayout = (RelativeLayout) inflater.inflate(
                R.layout.baby_news_list, null).findViewById(
                R.id.baby_news_list_layout);

        lin.removeAllViews();
        lin.addView(babyNewsLayout);

        btnMyNews = (Button) babyNewsLayout.findViewById(R.id.btn_baby_news_my);
        btnClassNews = (Button) babyNewsLayout
                .findViewById(R.id.btn_baby_news_class);
        lvBabyNews = (PullToRefreshListView) babyNewsLayout
                .findViewById(R.id.lv_baby_news_list);
        babyNewsNoVal = (TextView) babyNewsLayout
                .findViewById(R.id.baby_news_noval);
        editNewsLayout = (LinearLayout) babyNewsLayout
                .findViewById(R.id.edit_news_layout);
        btnShowEmoji = (ImageButton) babyNewsLayout
                .findViewById(R.id.edit_news_btn_pre);
        btnCamera = (ImageButton) babyNewsLayout
                .findViewById(R.id.edit_news_btn_camera);
        txtNews = (EmojiconEditText) babyNewsLayout
                .findViewById(R.id.edit_news_txt_info);
        btnAddNews = (Button) babyNewsLayout.findViewById(R.id.edit_news_btn_add);
        editNewsImgLayout = (LinearLayout) babyNewsLayout.findViewById(R.id.edit_news_img_layout);
        newsImg = (ImageView) babyNewsLayout.findViewById(R.id.edit_news_img);

        // Touching the text field swaps the emoji panel for the soft keyboard. Returning false
        // leaves the touch to the EditText as well, so it still takes focus and places the cursor.
        txtNews.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isEmojiShow = false;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtNews, InputMethodManager.SHOW_FORCED);
                findViewById(R.id.emojicons).setVisibility(View.GONE);
                return false;
            }
        });

        // Each press flips between the emoji panel and the soft keyboard, and keeps isEmojiShow in
        // step with what is shown.
        btnShowEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEmojiShow) {
                    isEmojiShow = true;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtNews.getWindowToken(), 0);
                    findViewById(R.id.emojicons).setVisibility(View.VISIBLE);
                } else {
                    isEmojiShow = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtNews, InputMethodManager.SHOW_FORCED);
                    findViewById(R.id.emojicons).setVisibility(View.GONE);
                }
            }
        });
        // Puts a new emoji fragment into R.id.emojicons each time this tab is loaded; the flag
        // passed is false.
        setEmojiconFragment(false);

        // The first page request starts here, before the adapter is created below. The list
        // callback uses newsListAdapter, so this order relies on the response arriving after this
        // method has returned.
        babyNewsNavChange("class");

        // The aq passed in is the instance that LoadBabyNewsList has just created during
        // babyNewsNavChange above.
        newsListAdapter = new NewsListAdapter(MainActivity.this, list, aq, "MainActivity");
        ListView actualListView = lvBabyNews.getRefreshableView();
        actualListView.setAdapter(newsListAdapter);

        // Any touch on the list closes an open edit bar; returning false keeps scrolling and item
        // clicks working.
        actualListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (editIsShow) {
                    hideEdit();
                }
                return false;
            }
        });

        // A pull does not reset currentPage, so it appends the next page instead of reloading;
        // once hasMore is false the pull only stops the spinner. A full reload comes only from
        // babyNewsNavChange.
        lvBabyNews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(int currentMode) {
                if (hasMore) {
                    LoadBabyNewsList();
                } else {
                    lvBabyNews.onRefreshComplete();
                }
            }
        });

        // 我的动态
        btnMyNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                babyNewsNavChange("my");
            }
        });

        // 班级动态
        btnClassNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                babyNewsNavChange("class");
            }
        });

        // 拍照、相册
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers camera or gallery for the feed editor. The camera writes its full image
                // to the album directory under a fresh timestamped imgName (code PHOTOHRAPH); the
                // gallery picks any image type (code PHOTORESOULT).
                new AlertDialog.Builder(MainActivity.this)
                        .setItems(new String[]{"拍照", "手机相册"},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        switch (which) {
                                            case 0: // 拍照
                                                // 激活相机
                                                Intent intent = new Intent(
                                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                                // In Android's DateFormat the pattern gives year,
                                                // month, day, an underscore, then the hour on a
                                                // 12-hour clock, minutes and seconds, so names are
                                                // unique only to the second.
                                                imgName = DateFormat
                                                        .format("yyyyMMdd_hhmmss",
                                                                Calendar.getInstance(Locale.CHINA))
                                                        + ".jpg";
                                                intent.putExtra(
                                                        MediaStore.EXTRA_OUTPUT,
                                                        Uri.fromFile(new File(
                                                                PictureUtil.getAlbumDir(),
                                                                imgName)));
                                                startActivityForResult(intent,
                                                        PHOTOHRAPH);
                                                break;
                                            case 1: // 相册
                                                Intent intent2 = new Intent();
                                                intent2.setType("image/*");
                                                intent2.setAction(Intent.ACTION_GET_CONTENT);
                                                startActivityForResult(intent2,
                                                        PHOTORESOULT);
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });

        // Tapping the preview asks for confirmation, then deletes the album file named by the
        // current imgName and hides the image row.
        newsImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MainActivity.this);
                builder.setMessage("确认要删除照片吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                PictureUtil.deleteTempFile(PictureUtil
                                        .getAlbumDir() + "/" + imgName);
                                newsImg.setImageBitmap(null);
                                editNewsImgLayout.setVisibility(View.GONE);
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        // Sends the text only when its trimmed form is non-empty, after StringUtil.replace has
        // processed it. The form always carries tid, info and dbtype, plus nid for a comment or
        // cid for anything else.
        btnAddNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("".equals(txtNews.getText().toString().trim())) {
                    Toast.makeText(
                            MainActivity.this,
                            "请输入文字信息!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    String txtInput = StringUtil.replace(txtNews.getText().toString().trim());
                    try {
                        aq = new AQuery(MainActivity.this);
                        String url = "";
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("tid", application.getTeacherId());
                        params.put("info", txtInput);
                        if ("comment".equals(addType)) { // 评论
                            url = AjaxUrlUtil.post_babynews_comment;
                            params.put("nid", nId);
                        } else { // 回复
                            url = AjaxUrlUtil.post_babynews_reply;
                            params.put("cid", cId);
                        }
                        params.put("dbtype", application.getDbType());

                        // A local dialog that hides the field of the same name; AQuery's
                        // progress() shows it while the request runs, and it cannot be cancelled.
                        final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
                        dialog.setCancelable(false);
                        dialog.setMessage("提交中...");

                        aq.progress(dialog).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                // A null body is treated as a network failure; the edit bar stays
                                // open with its text so the user can send again.
                                if (json == null) {
                                    Toast.makeText(MainActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                try {
                                    String result = json.getString("result");
                                    if ("success".equals(result)) {
                                        if ("comment".equals(addType)) { // 评论
                                            String newsId = json.getString("newsId");
                                            JSONObject comment = json.getJSONObject("comment");
                                            // The first row whose newsId matches gets the new
                                            // comment appended to its stored "comments" array in
                                            // place, since the map holds that JSONArray itself. If
                                            // the row is no longer in the list, nothing is
                                            // appended but the adapter is still notified.
                                            for (int i = 0; i < list.size(); i++) {
                                                if (list.get(i).get("newsId").toString().equals(newsId)) {
                                                    ((JSONArray) list.get(i).get("comments")).put(comment);
                                                    break;
                                                }
                                            }
                                            newsListAdapter.notifyDataSetChanged();
                                        } else { // 回复
                                            String newsId = json.getString("newsId");
                                            String commentId = json.getString("commentId");
                                            JSONObject reply = json.getJSONObject("reply");
                                            // A reply needs a two-level lookup: first the row by
                                            // newsId, then inside its comments the entry whose
                                            // commentId matches, whose "replys" array gets the
                                            // reply; each loop stops at its first match.
                                            for (int i = 0; i < list.size(); i++) {
                                                if (list.get(i).get("newsId").toString().equals(newsId)) {
                                                    JSONArray comments = (JSONArray) list.get(i).get("comments");
                                                    for (int j = 0; j < comments.length(); j++) {
                                                        if (commentId.equals(((JSONObject) comments.get(j)).getString("commentId"))) {
                                                            ((JSONObject) ((JSONArray) list.get(i).get("comments"))
                                                                    .get(j)).getJSONArray("replys").put(reply);
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                            newsListAdapter.notifyDataSetChanged();
                                        }
                                        // The edit bar closes only after a successful post; on a
                                        // failure result it stays open with the text still in it.
                                        hideEdit();
                                    }
                                    // The server's "message" is shown for success and failure
                                    // alike; if it is missing, the JSONException branch shows a
                                    // parse error instead.
                                    Toast.makeText(MainActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    dialog.dismiss();
                                    Toast.makeText(MainActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Two entries, baby photos and lesson photos, each open their own activity with request code
     * 0, so no result is handled on return.
     */
    public void loadPhotoLayout() {
        LinearLayout photoKindListLayout = (LinearLayout) inflater
                .inflate(R.layout.photo_kind_list, null)
                .findViewById(R.id.photo_kind_list_layout);

        lin.removeAllViews();
        lin.addView(photoKindListLayout);

        babyPhotoLayout = (RelativeLayout) photoKindListLayout
                .findViewById(R.id.baby_photo_layout);

        lessonPhotoLayout = (RelativeLayout) photoKindListLayout
                .findViewById(R.id.lesson_photo_layout);
        babyPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this,
                        BabyPhotoMainActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        lessonPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this,
                        LessonPhotoMainActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Fills the settings page from the application's teacher fields. The unchecked warning is
     * suppressed for the Gson decode of the class list below.
     */
    @SuppressWarnings("unchecked")
    public void loadSettingLayout() {
        LinearLayout settingLayout = (LinearLayout) inflater
                .inflate(R.layout.setting_list, null).findViewById(
                        R.id.layout_setting_list);

        lin.removeAllViews();
        lin.addView(settingLayout);

        RelativeLayout layoutTeacherInfo = (RelativeLayout) settingLayout
                .findViewById(R.id.rl_setting_teacher_info);
        final Button btnChoose = (Button) settingLayout
                .findViewById(R.id.btn_choose_class);
        final TextView txtClassName = (TextView) settingLayout.findViewById(R.id.txt_class_name);
        final ImageView imgAvatar = (ImageView) settingLayout.findViewById(R.id.img_avatar);
        final TextView txtName = (TextView) settingLayout.findViewById(R.id.txt_name);
        final TextView txtAcc = (TextView) settingLayout.findViewById(R.id.txt_acc);

        aq = new AQuery(this);
        // AQuery loads the avatar with its memory cache off and file cache on, showing
        // image_missing if the load fails; the file name comes from the application and is
        // appended to the avatar base URL.
        aq.id(imgAvatar).image(AjaxUrlUtil.avatar + "/" + application.getTeacherAvatar(),
                false, true, 0, R.drawable.image_missing, null, 0, 1.0f);
        aq.id(txtClassName).text("当前班级：" + application.getClassName());
        txtName.setText(application.getTeacherName());
        txtAcc.setText("账号：" + application.getTeacherAcc());

        // The class list is stored on the application as a JSON array and decoded into ClassUtil
        // objects whose names become the dialog items. The choice updates the label and the
        // application's class id and name, which later requests such as getTip and the feed URL
        // then use; the current feed is not reloaded here.
        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                String classJson = application.getClassArray();
                final List<ClassUtil> classList = gson.fromJson(classJson,
                        new TypeToken<List<ClassUtil>>() {
                        }.getType());
                String[] items = new String[classList.size()];

                for (int i = 0; i < classList.size(); i++) {
                    items[i] = classList.get(i).getClassName();
                }

                new AlertDialog.Builder(MainActivity.this).setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String className = classList.get(which).getClassName();
                                String classId = classList.get(which).getClassId();
                                aq.id(txtClassName).text("当前班级：" + className);
                                application.setClassId(classId);
                                application.setClassName(className);
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Both avatar paths lead to the crop step: the camera saves to the album directory under
        // imgName (AVATAR_CAMERA), the gallery asks for JPEG content (AVATAR_ALBUM), and
        // onActivityResult passes either image on to startPhotoZoom.
        layoutTeacherInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this).setItems(
                        new String[]{"拍照", "手机相册"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0: // 拍照
                                        imgName = DateFormat.format(
                                                "yyyyMMdd_hhmmss",
                                                Calendar.getInstance(Locale.CHINA))
                                                + ".jpg";
                                        File file = new File(PictureUtil
                                                .getAlbumDir(), imgName);

                                        // 激活相机
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                Uri.fromFile(file));
                                        startActivityForResult(intent,
                                                AVATAR_CAMERA);
                                        break;
                                    case 1: // 相册
                                        Intent intent2 = new Intent();
                                        intent2.setType("image/jpeg");
                                        intent2.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(intent2,
                                                AVATAR_ALBUM);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /**
     * Builds the page URL from path segments. For "my" it is
     * get_baby_news_my/teacherId/pageCount/currentPage/dbType; otherwise the class id goes first.
     * With class 3, teacher 7 and page 2 the class form ends in /3/7/10/2/ followed by the db
     * type.
     */
    private void LoadBabyNewsList() {
        aq = new AQuery(MainActivity.this);
        String url = "";
        if ("my".equals(babyNewsNavType)) {
            url = AjaxUrlUtil.get_baby_news_my + "/" + application.getTeacherId() + "/" + pageCount
                    + "/" + currentPage + "/" + application.getDbType();
        } else {
            url = AjaxUrlUtil.get_baby_news_class + "/" + application.getClassId() + "/" + application.getTeacherId()
                    + "/" + pageCount + "/" + currentPage + "/" + application.getDbType();
        }
        System.out.println(url);

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // On an HTTP failure for the first page, the list is emptied and the empty-state
                // text shown; on later pages the rows already loaded stay. The spinner is stopped
                // in both cases.
                if (status.getCode() != 200) {
                    Toast.makeText(MainActivity.this, "网络连接异常！",
                            Toast.LENGTH_SHORT).show();
                    if (currentPage == 1) {
                        babyNewsNoVal.setVisibility(View.VISIBLE);
                        list.removeAll(list);
                        newsListAdapter.notifyDataSetChanged();
                        lvBabyNews.setRefreshing();
                    }
                    lvBabyNews.onRefreshComplete();
                } else {
                    // A 200 response with no parseable JSON only stops the spinner and leaves the
                    // list and paging as they were.
                    if (json == null) {
                        lvBabyNews.onRefreshComplete();
                    } else {
                        try {
                            String result = json.getString("result");
                            if ("success".equals(result)
                                    && json.getJSONArray("list").length() > 0) {
                                JSONArray babyList = json.getJSONArray("list");
                                // Page 1 replaces the list, which is how a tab switch or a new
                                // babyNewsNavChange discards the previous feed; later pages
                                // append.
                                if (currentPage == 1) {
                                    list.removeAll(list);// 第一页时清除List里面元素
                                }
                                // A short page marks the end of the feed: with pageCount 10, a
                                // page of 7 rows sets hasMore false, so the next pull makes no
                                // request.
                                if (babyList.length() < pageCount) {
                                    hasMore = false;
                                }
                                for (int i = 0; i < babyList.length(); i++) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    JSONObject baby = (JSONObject) babyList
                                            .get(i);
                                    map.put("taskId", baby.getString("taskId"));
                                    map.put("taskTitle",
                                            baby.getString("taskTitle"));
                                    map.put("babyId", baby.getString("babyId"));
                                    map.put("babyImg", baby.getString("babyImg"));
                                    map.put("babyName",
                                            baby.getString("babyName"));
                                    map.put("newsCnt", baby.getString("newsCnt"));
                                    map.put("newsId", baby.getString("newsId"));
                                    map.put("newsContent",
                                            baby.getString("newsContent"));
                                    map.put("newsImgKind",
                                            baby.getString("newsImgKind"));
                                    map.put("newsImg", baby.getString("newsImg"));
                                    map.put("newsVoice",
                                            baby.getString("newsVoice"));
                                    map.put("newsDate",
                                            baby.getString("newsDate"));
                                    // The comments and praises arrays are stored as the JSONArray
                                    // objects themselves, which the send button's callback later
                                    // appends to in place.
                                    map.put("comments",
                                            baby.getJSONArray("comments"));
                                    map.put("hasPraise",
                                            baby.getString("hasPraise"));
                                    map.put("praiseCount",
                                            baby.getString("praiseCount"));
                                    map.put("praises",
                                            baby.getJSONArray("praises"));

                                    list.add(map);
                                }

                                babyNewsNoVal.setVisibility(View.GONE);
                                newsListAdapter.notifyDataSetChanged();
                                lvBabyNews.setRefreshing();
                                if (currentPage == 1) {
                                    lvBabyNews.getRefreshableView().setSelection(0);
                                }

                                // The page counter moves forward only after a non-empty successful
                                // page, so a failed or empty response asks for the same page next
                                // time.
                                currentPage++;
                                Toast.makeText(MainActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
                            } else {
                                // A failure result or an empty array means "no data" on page 1 and
                                // "no more" on later pages; only the later-page case clears
                                // hasMore.
                                if (currentPage == 1) {
                                    list.clear();
                                    newsListAdapter.notifyDataSetChanged();
                                    lvBabyNews.setRefreshing();
                                    babyNewsNoVal.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(MainActivity.this, "无更多动态", Toast.LENGTH_SHORT).show();
                                    hasMore = false;
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(MainActivity.this, "数据解析异常",
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        } finally {
                            // The finally block stops the refresh spinner whether parsing succeeds
                            // or throws.
                            lvBabyNews.onRefreshComplete();
                        }
                    }
                }
            }
        };

        cb.url(url).type(JSONObject.class);

        // This non-cancelable dialog is shown by AQuery for the length of the page request.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage("加载中...");

        aq.progress(dialog).ajax(cb);
    }

    /**
     * Switching between "my" and "class" closes the edit bar, resets paging to page 1 with hasMore
     * true, and starts the load. The chosen button then gets the my_news_btn_normal color and the
     * other button my_news_btn_selected.
     */
    private void babyNewsNavChange(String type) {
        // 隐藏编辑栏
        hideEdit();

        currentPage = 1;
        hasMore = true;
        babyNewsNavType = type;
        LoadBabyNewsList();

        if ("my".equals(type)) {
            btnMyNews.setBackgroundColor(getResources().getColor(
                    R.color.my_news_btn_normal));
            btnClassNews.setBackgroundColor(getResources().getColor(
                    R.color.my_news_btn_selected));
        } else {
            btnMyNews.setBackgroundColor(getResources().getColor(
                    R.color.my_news_btn_selected));
            btnClassNews.setBackgroundColor(getResources().getColor(
                    R.color.my_news_btn_normal));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture falls through with no action.
        if (resultCode == RESULT_OK) {
            if (requestCode == AVATAR_CAMERA) {
                // 设置文件
                File f = new File(PictureUtil.getAlbumDir(), imgName);
                // The camera wrote to the album directory under imgName, so the same name rebuilds
                // that file's URI for cropping.
                startPhotoZoom(Uri.fromFile(f));
            } else if (requestCode == AVATAR_ALBUM) {
                Uri uri = data.getData();
                Cursor cursor = getContentResolver().query(uri, null, null, null,
                        null);
                // The picked content URI is queried and the string in column 1 of its first row is
                // taken as the file path for cropping; the cursor is closed before the crop
                // starts.
                cursor.moveToFirst();
                // 设置文件
                File f = new File(cursor.getString(1));
                cursor.close();
                startPhotoZoom(Uri.fromFile(f));
            } else if (requestCode == AVATAR_CUT && !"".equals(cutAvatarPath)) {
                UpdateAvatarTask task = new UpdateAvatarTask();
                // The upload runs off the main thread; its two arguments become the "tid" form
                // field and the path of the file to send.
                task.execute(application.getTeacherId(), cutAvatarPath);
            }
        }
    }

    /**
     * Asks a crop activity for a square 300 by 300 JPEG with face detection off. return-data false
     * makes it write the result to the output URI, whose file createTempFile has just made and
     * recorded in cutAvatarPath for onActivityResult to find.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.fromFile(createTempFile()));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, AVATAR_CUT);
    }

    /**
     * Builds a timestamped path in the album directory and stores it in cutAvatarPath. Any failure
     * to create the file is ignored, so a File object is returned either way.
     */
    private File createTempFile() {
        cutAvatarPath = PictureUtil.getAlbumDir()
                + "/"
                + DateFormat.format("yyyyMMdd_hhmmss",
                Calendar.getInstance(Locale.CHINA)) + ".jpg";
        System.out.println(">0>" + cutAvatarPath);
        File file = new File(cutAvatarPath);
        try {
            file.createNewFile();
        } catch (Exception e) {
        }
        return file;
    }

    /**
     * Sends a multipart/form-data POST by hand: a text part for each data_map entry, then a file
     * part for each file_map entry, then the closing delimiter. It returns the response body with
     * its lines joined, or an empty string if anything throws, since result is only assigned after
     * a complete read.
     */
    public String postFile(String rest_api_url,
                                  HashMap<String, String> data_map,
                                  HashMap<String, String> file_map) throws Exception {
        String result = "";
        try {
            URL url = new URL(rest_api_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary===================================");

            DataOutputStream dataOS = new DataOutputStream(
                    conn.getOutputStream());

            // 1 data
            for (String key : data_map.keySet()) {
                // Each text part starts with two hyphens plus the boundary token declared in the
                // Content-Type header, then a disposition line naming the key, a text/plain type,
                // a blank line and the value.
                System.out.println(data_map.get(key));
                dataOS.writeBytes("--==================================" + "\r\n");
                dataOS.writeBytes("Content-Disposition: form-data;"
                        + "name=\"" + key + "\";value=\"" + data_map.get(key)
                        + "\"" + "\r\n");
                dataOS.writeBytes("Content-Type: text/plain" + "\r\n");
                dataOS.writeBytes("\r\n");
                dataOS.writeBytes(data_map.get(key) + "\r\n");
            }

            // Each file is first shrunk by PictureUtil.getSmallBitmap and saved as a quality-40
            // JPEG named "small_" plus the current imgName in the album directory; that copy, not
            // the original, is what gets streamed.
            for (String key : file_map.keySet()) {// 压缩图片
                Bitmap bm = PictureUtil.getSmallBitmap(file_map.get(key));
                FileOutputStream fos = new FileOutputStream(new File(PictureUtil.getAlbumDir(), "small_" + imgName));
                bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
                fos.close();
                FileInputStream fileInputStream = new FileInputStream(new File(PictureUtil.getAlbumDir() + "/small_" + imgName));

                // 2 file
                dataOS.writeBytes("--" + "==================================" + "\r\n");
                // The filename sent is the part of the original path after its last slash, for
                // example "x.jpg" from "/a/b/x.jpg".
                dataOS.writeBytes("Content-Disposition: form-data; name=\""
                        + key + "\"; filename=\""
                        + file_map.get(key).substring(
                        file_map.get(key).lastIndexOf("/") + 1) + "\""
                        + "\r\n");
                dataOS.writeBytes("Content-Type: application/octet-stream"
                        + "; " + "; charset=utf-8" + "\r\n");
                dataOS.writeBytes("\r\n");

                // Copies the file in chunks sized by available(), stopping when read returns 0 or
                // -1; a trailing CRLF closes the part.
                int iBytesAvailable = fileInputStream.available();
                byte[] byteData = new byte[iBytesAvailable];

                int iBytesRead = fileInputStream.read(byteData, 0,
                        iBytesAvailable);

                while (iBytesRead > 0) {
                    dataOS.write(byteData, 0, iBytesAvailable);
                    iBytesAvailable = fileInputStream.available();
                    iBytesRead = fileInputStream
                            .read(byteData, 0, iBytesAvailable);
                }
                dataOS.writeBytes("\r\n");
                fileInputStream.close();
            }

            // The body ends with the boundary token followed by two hyphens. Closing the stream
            // before getInputStream lets the connection send the whole request and then wait for
            // the reply.
            dataOS.writeBytes("--" + "==================================" + "--");
            dataOS.flush();
            dataOS.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            if (conn != null) {
                conn.disconnect();
            }

            // Lines are joined without separators, which is enough for a single JSON object that
            // AsyncTask's onPostExecute then parses.
            result = sb.toString();

            sb.setLength(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the feed to its resting state: hides the keyboard if showEdit ever set imm, clears
     * the text and attached image, hides the edit bar, image row and emoji panel, and shows the
     * bottom bar again.
     */
    private void hideEdit() {
        if (imm !=null && imm.isActive()) {
            imm.hideSoftInputFromWindow(txtNews.getWindowToken(), 0);
        }

        newsImg.setImageBitmap(null);
        newsImgPath = "";
        txtNews.setText("");
        editNewsLayout.setVisibility(View.GONE);
        editNewsImgLayout.setVisibility(View.GONE);
        isEmojiShow = false;
        findViewById(R.id.emojicons).setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * The type decides the buttons: "news" shows the camera, while "comment" and "reply" show the
     * emoji button and need the target id as the first extra argument. An unknown type leaves the
     * buttons unchanged but is still stored in addType. The bottom bar is hidden so the edit bar
     * takes its place.
     */
    public void showEdit(String type, String... parm) {
        editIsShow = true;
        editNewsLayout.setVisibility(View.VISIBLE);
        addType = type;
        if ("news".equals(type)) { // 动态
            btnShowEmoji.setVisibility(View.GONE);
            btnCamera.setVisibility(View.VISIBLE);
        } else if ("comment".equals(type)) { // 评论
            btnShowEmoji.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.GONE);
            nId = parm[0];
        } else if ("reply".equals(type)) { // 回复
            btnShowEmoji.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.GONE);
            cId = parm[0];
        }
        imm = (InputMethodManager) getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than forcing it open; focus is
        // then moved to the text field.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        txtNews.setFocusable(true);
        txtNews.setFocusableInTouchMode(true);
        txtNews.requestFocus();
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Runs only when the teacher id, class id and db type are all non-empty. It requests
     * get_tip/classId/teacherId/dbType and reads the "message" string as a row of flag characters,
     * where '1' means unread.
     */
    public void getTip() {
        aq = new AQuery(this);
        if (!application.getTeacherId().equals("")
                && !application.getClassId().equals("")
                && !application.getDbType().equals("")) {
            String url = AjaxUrlUtil.get_tip + "/" + application.getClassId() + "/"
                    + application.getTeacherId() + "/" + application.getDbType();
            System.out.println(url);
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json,
                                     AjaxStatus status) {
                    if (status.getCode() == 200) {
                        if (json != null) {
                            try {
                                if ("success".equals(json.getString("result"))) {
                                    String remark = json.getString("message");
                                    char[] remarks = remark.toCharArray();
                                    // Characters 0 to 3 drive the first tab's badge, which shows
                                    // if any of them is '1', and each also drives one tip image on
                                    // the class-news page; character 4 drives the second tab's
                                    // badge. For "01001", tab 0 gets a badge, only the
                                    // baby-question tip is visible, and tab 1 gets a badge.
                                    if (String.valueOf(remarks[0]).equals("1")
                                            || String.valueOf(remarks[1])
                                            .equals("1")
                                            || String.valueOf(remarks[2])
                                            .equals("1")
                                            || String.valueOf(remarks[3])
                                            .equals("1")) {
                                        bottomBar.showIndicate(0, 0);
                                    } else {
                                        bottomBar.hideIndicate(0);
                                    }
                                        if (String.valueOf(remarks[0]).equals(
                                                "1")) {
                                            // The tip images are null until the class-news layout
                                            // has been inflated once, hence the null checks before
                                            // every visibility change.
                                            if (imgClassNewsTip != null) {
                                                imgClassNewsTip.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            if (imgClassNewsTip != null) {
                                                imgClassNewsTip.setVisibility(View.GONE);
                                            }
                                        }

                                        if (String.valueOf(remarks[1]).equals("1")) {
                                            if (imgBabyQuestionTip != null) {
                                                imgBabyQuestionTip.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            if (imgBabyQuestionTip != null) {
                                                imgBabyQuestionTip.setVisibility(View.GONE);
                                            }
                                        }

                                        if (String.valueOf(remarks[2]).equals("1")) {
                                            if (imgBabyLeaveTip != null) {
                                                imgBabyLeaveTip.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            if (imgBabyLeaveTip != null) {
                                                imgBabyLeaveTip.setVisibility(View.GONE);
                                            }
                                        }
                                        if (String.valueOf(remarks[3]).equals("1")) {
                                            if (imgBabyHealthTip != null) {
                                                imgBabyHealthTip.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            if (imgBabyHealthTip != null) {
                                                imgBabyHealthTip.setVisibility(View.GONE);
                                            }
                                        }
                                    if (String.valueOf(remarks[4]).equals("1")) {
                                        bottomBar.showIndicate(1, 0);
                                    } else {
                                        bottomBar.hideIndicate(1);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

            cb.url(url).type(JSONObject.class);
            aq.ajax(cb);
        }
    }

    /**
     * Reports a content kind as read by posting teacherId, classId, kind and dbtype to the tip
     * endpoint. The empty callback ignores the reply, so the badges change only on the next
     * getTip.
     */
    public void updateRemark(String kind) {
        aq = new AQuery(this);

        String url = AjaxUrlUtil.post_tip;
        System.out.println(url);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("teacherId", application.getTeacherId());
        params.put("classId", application.getClassId());
        params.put("kind", kind);
        params.put("dbtype", application.getDbType());

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

            }
        });
    }

    /**
     * Only when Utils.hasBind reports a binding does it post the push channelId and userId from
     * the default preferences (empty if never stored), with devicetype "0" and pushState "1". The
     * outcome is only logged.
     */
    public void updatePush() {
        String url = AjaxUrlUtil.update_teacher_push;

        if (Utils.hasBind(this)) {
            SharedPreferences sharedata = PreferenceManager
                    .getDefaultSharedPreferences(this);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("teacherId", application.getTeacherId());
            params.put("classId", application.getClassId());
            params.put("channelId", sharedata.getString("channelId", ""));
            params.put("userId", sharedata.getString("userId", ""));
            params.put("devicetype", "0");
            params.put("pushState", "1");
            params.put("dbtype", application.getDbType());

            aq = new AQuery(this);
            aq.ajax(url, params, JSONObject.class,
                    new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json,
                                             AjaxStatus status) {
                            if (status.getCode() != 200) {
                                Log.e("updatePush", "error");
                            } else {
                                Log.e("updatePush", "ok");
                            }
                        }
                    });
        }
    }

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long mExitTime;

    /**
     * Back is always consumed. A second press within 2000 ms of the hint exits the app through
     * AppManager; a press at 1500 ms exits, while one at 2500 ms shows the hint again and restarts
     * the timer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                AppManager.getAppManager().AppExit(this);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(txtNews);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(txtNews, emojicon);
    }

    /**
     * replace rather than add, so loading the feed tab again swaps the fragment in R.id.emojicons
     * instead of stacking a new copy.
     */
    private void setEmojiconFragment(boolean useSystemDefault) {
        getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.newInstance(useSystemDefault)).commit();
    }

    /**
     * onPreExecute shows the shared dialog on the main thread, doInBackground runs postFile with
     * the teacher id and cropped path, and onPostExecute dismisses the dialog and handles the
     * server's JSON reply.
     */
    private class UpdateAvatarTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();

            try {
                // An empty result from postFile makes this parse throw, and the catch below
                // shows the network failure.
                JSONObject obj = new JSONObject(result);
                // On success the "message" field holds the new avatar file name; it is stored on
                // the application, the pending crop path is cleared, and the image is reloaded
                // from the avatar base URL.
                String state = obj.getString("result");
                if ("success".equals(state)) {
                    application.setTeacherAvatar(obj.getString("message"));
                    cutAvatarPath = "";
                    // The id is looked up in the activity's current content, so the refreshed
                    // image lands in the settings layout only while that tab is in the container.
                    new AQuery(MainActivity.this).id(R.id.img_avatar).image(AjaxUrlUtil.avatar + "/" + application.getTeacherAvatar(),
                            false, true, 0, R.drawable.image_missing, null, 0, 1.0f);
                    Toast.makeText(MainActivity.this, "头像修改成功！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("提交中...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Any exception leaves the result as an empty string, which onPostExecute turns into
            // the network-failure message.
            String result = "";
            try {
                HashMap<String, String> paraMap = new HashMap<String, String>();
                paraMap.put("tid", args[0]);
                paraMap.put("dbtype", application.getDbType());

                HashMap<String, String> fileMap = new HashMap<String, String>();
                // The form field is named "file"; postFile uploads a compressed copy of this path
                // rather than the cropped file itself.
                fileMap.put("file", args[1]);

                String urlPath = AjaxUrlUtil.post_avatar;

                result = postFile(urlPath, paraMap, fileMap);
            } catch (Exception e) {

            }
            return result;
        }
    }
}
