/*
 * Gathers pictures one at a time and sends them in one multipart request to
 * AjaxUrlUtil.post_photo, together with the teacher, class and dbtype from NoahApplication. Each
 * camera or album result adds a file path to paths and a thumbnail to layoutPhotos. The upload
 * button checks the choices and starts UploadTask with the id field to send. In lesson mode,
 * loadLessons fills lessonIds and the spinner in the same order, so the spinner position picks the
 * lesson id. The screen closes only when the server's result is "success".
 */
package com.norravia.teacher.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks pictures (camera or album, one per pick) and uploads them together as the photos of a baby
 * (extras "photoType"="baby", "babyId", "babyName") or of a lesson chosen from the class's lessons
 * ("photoType"="lesson").
 */
public class MultiPhotoAddActivity extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell a camera shot from an album pick.
	 */
	private static final int PHOTO_CAMERA = 1;
	private static final int PHOTO_ALBUM = 2;

	private NoahApplication application;
	private String photoType;
	/**
	 * Name of the file the camera is told to write. It is set just before the camera starts and
	 * read back in onActivityResult, so it holds only the latest shot.
	 */
	private String imgName = "";
	/**
	 * Picture paths in the order they were added, matching the thumbnails in layoutPhotos;
	 * UploadTask sends them all.
	 */
	private List<String> paths = new ArrayList<String>();
	/**
	 * Lesson ids in spinner order, filled by loadLessons.
	 */
	private List<String> lessonIds = new ArrayList<String>();
	private LinearLayout layoutPhotos;
	private Spinner spinnerLesson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_photo_add);

		AppManager.getAppManager().addActivity(this);
		application = (NoahApplication) getApplication();
		photoType = getIntent().getStringExtra("photoType");
		layoutPhotos = (LinearLayout) findViewById(R.id.layout_photos);
		spinnerLesson = (Spinner) findViewById(R.id.spinner_lesson);

		// Any photoType other than "lesson" is handled as baby mode, and the title is set to the
		// baby's name.
		if ("lesson".equals(photoType)) {
			spinnerLesson.setVisibility(View.VISIBLE);
			loadLessons();
		} else {
			((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("babyName"));
		}

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MultiPhotoAddActivity.this).setItems(new String[]{"拍照", "手机相册"},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) { // 拍照
									// The name is built from the current date and time down to the
									// second, so shots taken within the same second share one
									// file.
									imgName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// With EXTRA_OUTPUT the camera writes the full picture to this
									// file, so onActivityResult rebuilds the path from imgName
									// instead of reading the result intent.
									intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PictureUtil.getAlbumDir(), imgName)));
									startActivityForResult(intent, PHOTO_CAMERA);
								} else { // 相册
									startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PHOTO_ALBUM);
								}
								dialog.dismiss();
							}
						}).show();
			}
		});

		findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read before the checks. With no adapter or no items the position is -1, which
				// the lesson branch rejects; in baby mode the value is ignored.
				int lesson = spinnerLesson.getSelectedItemPosition();
				if (paths.isEmpty()) {
					Toast.makeText(MultiPhotoAddActivity.this, "请选择照片！", Toast.LENGTH_SHORT).show();
				} else if (!"lesson".equals(photoType)) {
					new UploadTask().execute("babyId", getIntent().getStringExtra("babyId"));
				} else if (lesson < 0) {
					Toast.makeText(MultiPhotoAddActivity.this, "请选择课程！", Toast.LENGTH_SHORT).show();
				} else {
					// The position indexes lessonIds because both follow the same list order from
					// loadLessons; for example, position 2 sends the third lesson's id.
					new UploadTask().execute("lessonId", lessonIds.get(lesson));
				}
			}
		});
	}

	/**
	 * Fills the lesson spinner from GET get_lesson_list/{classId}/{dbtype}: list[{lessonId,title}].
	 */
	private void loadLessons() {
		String url = AjaxUrlUtil.get_lesson_list + "/" + application.getClassId() + "/" + application.getDbType();
		new AQuery(this).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json == null) {
					Toast.makeText(MultiPhotoAddActivity.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONArray list = json.getJSONArray("list");
					List<String> titles = new ArrayList<String>();
					for (int i = 0; i < list.length(); i++) {
						// Ids and titles are added in the same loop, so spinner position i maps to
						// lessonIds.get(i); an empty list leaves the spinner with no items.
						lessonIds.add(list.getJSONObject(i).getString("lessonId"));
						titles.add(list.getJSONObject(i).getString("title"));
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(MultiPhotoAddActivity.this,
							android.R.layout.simple_spinner_item, titles);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerLesson.setAdapter(adapter);
				} catch (JSONException e) {
					Toast.makeText(MultiPhotoAddActivity.this, "数据解析异常", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * A camera result is the album-dir file named by imgName; an album result is the _data column
	 * of the picked image. Each adds one path and one thumbnail.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or album returns another result code, so nothing is added.
		if (resultCode == RESULT_OK) {
			String path;
			if (requestCode == PHOTO_CAMERA) {
				path = new File(PictureUtil.getAlbumDir(), imgName).getPath();
			} else {
				Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
				cursor.moveToFirst();
				// The DATA column holds the file path, and both the thumbnail and the upload read
				// the picture from disk through it.
				path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
				cursor.close();
			}
			paths.add(path);
			ImageView img = new ImageView(this);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setImageBitmap(PictureUtil.getSmallBitmap(path));
			// Thumbnails are 160 by 160 raw pixels with no density scaling, added in the same
			// order as paths.
			layoutPhotos.addView(img, new LinearLayout.LayoutParams(160, 160));
		}
	}

	/**
	 * Posts the fields and one "file" part per picture as multipart/form-data, built by hand as
	 * MainActivity.postFile does (each picture shrunk by PictureUtil.getSmallBitmap, JPEG 40).
	 * Arguments: the id field's name ("babyId" or "lessonId") and its value.
	 */
	private class UploadTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MultiPhotoAddActivity.this);
			dialog.setCancelable(false);
			dialog.setMessage("上传中...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			String result = "";
			// Five text parts: photoType, the id field named in args, classId, teacherId and
			// dbtype. A HashMap keeps no order, so the parts may go out in any order.
			HashMap<String, String> data_map = new HashMap<String, String>();
			data_map.put("photoType", photoType);
			data_map.put(args[0], args[1]);
			data_map.put("classId", application.getClassId());
			data_map.put("teacherId", application.getTeacherId());
			data_map.put("dbtype", application.getDbType());
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(AjaxUrlUtil.post_photo).openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("connection", "keep-alive");
				// The separators written below must be "--" plus this boundary, and the last one
				// also ends with "--", so change them together.
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary===================================");
				DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());

				for (String key : data_map.keySet()) {
					dataOS.writeBytes("--==================================\r\n");
					dataOS.writeBytes("Content-Disposition: form-data;name=\"" + key + "\";value=\"" + data_map.get(key) + "\"\r\n");
					dataOS.writeBytes("Content-Type: text/plain\r\n\r\n");
					dataOS.writeBytes(data_map.get(key) + "\r\n");
				}
				for (String path : paths) {
					dataOS.writeBytes("--==================================\r\n");
					dataOS.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
							+ path.substring(path.lastIndexOf("/") + 1) + "\"\r\n");
					dataOS.writeBytes("Content-Type: application/octet-stream; ; charset=utf-8\r\n\r\n");
					// Each picture is decoded small again and compressed straight into the request
					// at JPEG quality 40, so the file on disk is never sent as it is.
					PictureUtil.getSmallBitmap(path).compress(Bitmap.CompressFormat.JPEG, 40, dataOS);
					dataOS.writeBytes("\r\n");
				}
				dataOS.writeBytes("--==================================--");
				dataOS.close();

				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				conn.disconnect();
				result = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			String state = "";
			try {
				// An empty or non-JSON result throws here and leaves state empty, which leads to
				// the failure toast. For example, a network error leaves result as "" and the
				// upload is reported as failed.
				state = new JSONObject(result).getString("result");
			} catch (JSONException e) {
			}
			if ("success".equals(state)) {
				Toast.makeText(MultiPhotoAddActivity.this, "上传成功！", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(MultiPhotoAddActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
