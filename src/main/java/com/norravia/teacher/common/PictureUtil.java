/*
 * Static helpers for picture files: the album folder used for camera output, deleting a file,
 * downscaled decoding for thumbnails and uploads, and a media-scanner broadcast.
 */
package com.norravia.teacher.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * The album folder (Pictures/noah on external storage) and picture helpers.
 */
public class PictureUtil {

	public static File getAlbumDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "noah");
		// mkdirs runs on every call and its result is ignored; a folder that already exists is
		// left as it is.
		dir.mkdirs();
		return dir;
	}

	public static void deleteTempFile(String path) {
		new File(path).delete();
	}

	/**
	 * Decodes the picture with a sample size that brings it near 480x800.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(filePath, options);
		// For example, 1920x2560 gives min(4, 3) = 3. A 400x600 picture gives 0, which is raised
		// to 1, so it decodes at full size.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / 480, options.outHeight / 800));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	public static void galleryAddPic(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}
}
