/*
 * Shows a swipeable full-screen gallery of image URLs passed in the launching Intent, with a save
 * button and a comment panel for the image on screen. onCreate reads the "images", "image_ids" and
 * "image_index" extras, configures the shared ImageLoader and display options, then gives the URL
 * array to the inner ImagePagerAdapter, which builds one zoomable PhotoView page per URL and loads
 * it asynchronously. The pager's current index links the rest: saving takes the URL at that index,
 * comments are fetched for the id at the same index, and onSaveInstanceState stores it so a
 * recreated activity reopens on that page. imageIds must be at least as long as imageUrls, since
 * both are indexed by the same page position.
 */
package com.norravia.teacher.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.norravia.teacher.R;
import com.norravia.teacher.common.AjaxUrlUtil;
import com.norravia.teacher.common.AppManager;
import com.norravia.teacher.common.NoahApplication;
import com.norravia.teacher.common.PictureUtil;
import com.norravia.teacher.emojicon.EmojiconTextView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.HackyViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * @類描述 大圖瀏覽界面
 */

public class ImagePagerActivity extends Activity {

    /**
     * Bundle key for the visible page index; it is read back only when onCreate receives a
     * non-null savedInstanceState.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    /**
     * Intent extra keys the caller must use: a String array of URLs, a String array of ids and an
     * int start index.
     */
    private static final String IMAGES = "images";
    private static final String IMAGE_IDS = "image_ids";
    private static final String IMAGE_POSITION = "image_index";

    private NoahApplication application;
    private AQuery aq;

    private LayoutInflater inflater = null;
    private String[] imageUrls;
    private String[] imageIds;
    /**
     * Process-wide singleton; initImageLoader must configure it before any page calls
     * displayImage.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreate before the adapter is attached, so every page load sees these options.
     */
    DisplayImageOptions options;

    HackyViewPager pager;

    PageIndicator mIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_image_pager);
        AppManager.getAppManager().addActivity(this);
        application = (NoahApplication) getApplication();
        aq = new AQuery(this);

        inflater = getLayoutInflater();
        initImageLoader(this);
        // The launching Intent must carry extras, because the bundle is read without a check.
        Bundle bundle = getIntent().getExtras();
        imageUrls = bundle.getStringArray(IMAGES);// 图片集合
        imageIds = bundle.getStringArray(IMAGE_IDS);// 図片id集合

        // 点击放大的位置
        int pagerPosition = bundle.getInt(IMAGE_POSITION, 0);

        // A saved position wins over the Intent's start index, so after swiping from page 0 to
        // page 3 and rotating, the pager reopens on page 3.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        // Empty or failed URIs show image_missing, recycled views are cleared before loading,
        // images are decoded at the view's exact size in full ARGB_8888 colour and fade in over
        // 300 ms.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.image_missing)
                .showImageOnFail(R.drawable.image_missing)
                .resetViewBeforeLoading(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        pager = (HackyViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(imageUrls, this));
        pager.setCurrentItem(pagerPosition);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The indicator gets the same start position so its highlighted dot matches the opening
        // page.
        mIndicator.setViewPager(pager, pagerPosition);

        aq.id(R.id.img_save).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                int index = pager.getCurrentItem();
                String imgUrl = imageUrls[index];
                AQuery aq = new AQuery(ImagePagerActivity.this);
                ProgressDialog dialog = new ProgressDialog(ImagePagerActivity.this);
                dialog.setMessage("保存中...");
                File img = new File(PictureUtil.getAlbumDir() + "/", imgUrl.substring(imgUrl.lastIndexOf("/")));
                // If a file with that name is already in the album, success is reported without
                // downloading again.
                if (!img.exists())
                {
                    // AQuery writes the download to the album file while the dialog shows; on HTTP
                    // 200 the file is registered with the gallery so it appears in the device's
                    // photos.
                    aq.progress(dialog).download(imgUrl, img, new AjaxCallback<File>() {

                        @Override
                        public void callback(String url, File file, AjaxStatus status)
                        {
                            if (status.getCode() == 200)
                            {
                                PictureUtil.galleryAddPic(ImagePagerActivity.this, file.getAbsolutePath());
                                Toast.makeText(ImagePagerActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(ImagePagerActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else
                {
                    Toast.makeText(ImagePagerActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        aq.id(R.id.btn_goback).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ImagePagerActivity.this.finish();
            }
        });

        // Leaves comment mode: restores the browsing controls and hides the comment scroll area
        // and this button, the reverse of the img_count handler below.
        aq.id(R.id.btn_hide_comment).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                aq.id(R.id.img_save).visible();
                aq.id(R.id.img_count).visible();
                aq.id(R.id.txt_count).visible();
                aq.id(R.id.btn_goback).visible();
                aq.id(R.id.layout_edit).gone();

                aq.id(R.id.scroll_comment).gone();
                aq.id(R.id.btn_hide_comment).gone();
            }
        });

        // Declared final so the comment callback can append rows to it.
        final LinearLayout linComment = (LinearLayout) findViewById(R.id.layout_comment);
        // Enters comment mode: hides the browsing controls, shows the comment area and empties it
        // so rows from an earlier image do not pile up, then requests the comments for the current
        // page.
        aq.id(R.id.img_count).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                aq.id(R.id.img_save).gone();
                aq.id(R.id.img_count).gone();
                aq.id(R.id.txt_count).gone();
                aq.id(R.id.btn_goback).gone();
                aq.id(R.id.layout_edit).gone();

                aq.id(R.id.scroll_comment).visible();
                aq.id(R.id.btn_hide_comment).visible();
                linComment.removeAllViews();

                // Request path is comment base/imageId/dbType, with the id taken from imageIds at
                // the pager's current index.
                String url = AjaxUrlUtil.get_photo_coment + "/"
                        + imageIds[pager.getCurrentItem()] + "/" + application.getDbType();

                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        System.out.println(url);
                        System.out.println(json == null ? "json=null" : json.toString());
                        System.out.println("AjaxStatus===" + status.getCode());
                        // On any status other than 200 only a toast is shown and the cleared panel
                        // stays empty.
                        if (status.getCode() != 200) {
                            Toast.makeText(ImagePagerActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            try {
                                // A missing "result" or "list" key throws JSONException, caught
                                // below; a non-success result or an empty list leaves the panel
                                // empty with no message.
                                if (json != null && "success".equals(json.getString("result"))
                                        && json.getJSONArray("list").length() > 0) {

                                    JSONArray comentList = json.getJSONArray("list");
                                    for (int i = 0; i < comentList.length(); i++) {

                                        JSONObject coment = (JSONObject) comentList.get(i);
                                        String babyId = coment.getString("babyId");
                                        String babyName = coment.getString("babyName");
                                        String babyAvatarUrl = coment.getString("babyAvatarUrl");
                                        String commentTime = coment.getString("commentTime");
                                        String commentContent = coment.getString("commentContent");

                                        // A fresh row is inflated for each comment, so rows are
                                        // never shared between entries.
                                        RelativeLayout rlayoutCommentList = (RelativeLayout) inflater
                                                .inflate(R.layout.ac_image_pager_list, null)
                                                .findViewById(R.id.layout_comment_item);
                                        ImageView imgCommentAvatar = (ImageView) rlayoutCommentList
                                                .findViewById(R.id.img_comment_avatar);
                                        TextView txtCommentName = (TextView) rlayoutCommentList
                                                .findViewById(R.id.txt_comment_name);
                                        TextView txtCommentTime = (TextView) rlayoutCommentList
                                                .findViewById(R.id.txt_comment_time);
                                        EmojiconTextView txtCommentContent = (EmojiconTextView) rlayoutCommentList
                                                .findViewById(R.id.txt_comment_info);

                                        // Avatar URL is the avatar base plus "/" plus the returned
                                        // path; it is cached on disk but not in memory, with no
                                        // target width, image_missing as fallback and an aspect
                                        // ratio of 1.0.
                                        aq.id(imgCommentAvatar).image(AjaxUrlUtil.avatar + "/" + babyAvatarUrl,
                                                false, true, 0,
                                                R.drawable.image_missing, null, 0, 1.0f);
                                        aq.id(txtCommentName).text(babyName);
                                        aq.id(txtCommentTime).text(commentTime);
                                        aq.id(txtCommentContent).text(commentContent);

                                        linComment.addView(rlayoutCommentList);
                                    }
                                }
                            } catch (JSONException e) {
                                // Parsing stops at the first bad field, so rows added before it
                                // stay in the panel.
                                Toast.makeText(ImagePagerActivity.this, "数据解析异常", Toast.LENGTH_SHORT)
                                        .show();

                            }
                        }
                    }
                };
                // The callback is bound to the URL and expects a JSONObject response.
                cb.url(url).type(JSONObject.class);
                ProgressDialog dialog = new ProgressDialog(ImagePagerActivity.this);
                // The dialog cannot be cancelled, so the screen stays blocked until the response
                // or failure arrives.
                dialog.setCancelable(false);
                dialog.setMessage("加载中...");
                aq.progress(dialog).ajax(cb);
            }
        });
        // Both start hidden; their visibility changes only in the click handlers above.
        aq.id(R.id.btn_hide_comment).gone();
        aq.id(R.id.img_count).gone();
    }

    /**
     * Threads run two steps below normal priority, memory keeps one decoded size per image, disk
     * cache files get MD5-hashed names, and LIFO order loads the most recently requested page
     * first, usually the one on screen.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records the visible page so onCreate can restore it after recreation.
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    /**
     * Supplies one page per URL; each page's key object is its own root view, created in
     * instantiateItem and removed in destroyItem.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private String[] images;
        private LayoutInflater inflater;

        ImagePagerAdapter(String[] images, Context context) {
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated against the pager for layout params without attaching, then added
            // explicitly below.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);

            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // The spinner is shown when loading starts and hidden on completion or failure.
            imageLoader.displayImage(images[position], imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            String message = null;
                            // Each listed failure type maps to its own toast text.
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "图片不存在";
                                    break;
                                case NETWORK_DENIED:
                                    message = "下载失败";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "内存溢出";
                                    break;
                                case UNKNOWN:
                                    message = "未知异常";
                                    break;
                                case DECODING_ERROR:
                                    message = "图片无法解析";
                                    break;
                            }
                            Toast.makeText(ImagePagerActivity.this, message, Toast.LENGTH_SHORT).show();

                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                        }
                    });

            ((ViewPager) view).addView(imageLayout, 0);
            // The returned view is the page key that isViewFromObject compares against.
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state of its own; the activity saves the page position instead.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
