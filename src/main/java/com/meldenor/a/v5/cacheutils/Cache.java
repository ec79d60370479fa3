/*
 * Static helpers that reduce a URL to its last path segment and load a bitmap, first from the
 * storage directory and then from assets at dir + filename. A lookup returns null instead of
 * throwing when nothing can be decoded.
 */
package com.meldenor.a.v5.cacheutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldenor.a.v5.pojo.Config;

import java.io.File;
import java.io.InputStream;

/* Bitmaps of cached files under Config.fileStorageFullPath, with the embedded assets as fallback. */
public class Cache {

	public static String getFilenameFromUrlString(String url) {
		// For example, ".../img/a.png" gives "a.png"; a string with no '/' comes back whole
		// because lastIndexOf returns -1.
		return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
	}

	public static Bitmap getBitmapFromSDCard(Context context, String dir, String filename) {
		if (filename == null) return null;
		// dir is appended to the storage path exactly as given, with no separator added.
		Bitmap bitmap = getBitmapFromCacheFile(new File(Config.fileStorageFullPath + dir, filename));
		// A file that exists but fails to decode also falls through to the assets.
		if (bitmap == null) {
			try {
				// The asset path is dir + filename with no separator, so dir needs its own
				// trailing slash.
				InputStream is = context.getAssets().open(dir + filename);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				// not embedded either
			}
		}
		return bitmap;
	}

	public static Bitmap getBitmapFromCacheFile(File file) {
		return file == null || !file.exists() ? null : BitmapFactory.decodeFile(file.getPath());
	}
}
