/*
 * Helpers that move bytes between assets, streams and storage, all built on the copyFile loop.
 * getStringFromAssets reads a whole asset as UTF-8 text, and deleteRecursively removes a file or a
 * directory tree. CopyAssets mirrors the embedded "topics" tree under Config.fileStorageFullPath,
 * keeping files that are already there. It then starts a thread that hands each stored topic's id
 * and last-modified value to UpdateBundledContent.
 */
package com.meldenor.a.v5.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.meldenor.a.v5.api.UpdateBundledContent;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.protocol.HttpContext;

public class AssetsUtils {

	public static String getStringFromAssets(String name, Context context) {
		try {
			InputStream is = context.getAssets().open(name);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				copyFile(is, os);
			} finally {
				is.close();
			}
			// Decoding waits until the whole asset is buffered, so a multibyte character split
			// across two 8 KB reads stays intact; callers get null when the asset can't be read.
			return os.toString("UTF-8");
		} catch (IOException e) {
			MeldenorLog.Log("e", "AssetsUtils", "getStringFromAssets " + name, context, e);
			return null;
		}
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until end of stream and never closes either stream; the callers
		// own and close them.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static void deleteRecursively(File file) {
		// listFiles returns null for a plain file, which ends the recursion; failed deletes are
		// ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/* copies the embedded topics/ files that are not on storage yet, then asks the server in the background
	 * for newer versions of the topics in the database */
	public static void CopyAssets(final Context context, final HttpContext httpContext, final DatabaseHelper helper) {
		try {
			// Each top-level entry is copied as its own tree; an IOException stops the remaining
			// entries but the update thread still starts.
			for (String name : context.getAssets().list("topics")) {
				copyAssetTree(context.getAssets(), "topics/" + name);
			}
		} catch (IOException e) {
			MeldenorLog.Log("e", "AssetsUtils", "CopyAssets", context, e);
		}
		// Runs off the calling thread because it queries the database and then calls
		// UpdateBundledContent.run; any failure is only logged.
		new Thread(new Runnable() {
			public void run() {
				try {
					List<Topic> topics = helper.getTopicDao().queryForAll();
					// Parallel arrays: ids[i] and lastModified[i] describe the same topic.
					String[] ids = new String[topics.size()];
					int[] lastModified = new int[topics.size()];
					for (int i = 0; i < ids.length; i++) {
						ids[i] = topics.get(i).getId();
						lastModified[i] = topics.get(i).getLast_modified();
					}
					new UpdateBundledContent(ids, lastModified, Config.apiUrl, httpContext, context, helper).run();
				} catch (Exception e) {
					MeldenorLog.Log("e", "AssetsUtils", "CopyAssets update", context, e);
				}
			}
		}).start();
	}

	private static void copyAssetTree(AssetManager assets, String path) throws IOException {
		String[] names = assets.list(path);
		// AssetManager.list gives an empty array for a file, so a path with no children is copied
		// as a file, e.g. "topics/101" recurses into its entries while "topics/101/a.json" is
		// copied.
		if (names.length > 0) {
			for (String name : names) {
				copyAssetTree(assets, path + "/" + name);
			}
			return;
		}
		File out = new File(Config.fileStorageFullPath + path);
		// Files already on storage are kept, so a copy there is never replaced by the asset's
		// version.
		if (out.exists()) return;
		out.getParentFile().mkdirs();
		InputStream is = assets.open(path);
		try {
			OutputStream os = new FileOutputStream(out);
			try {
				copyFile(is, os);
			} catch (IOException e) {
				// a part-written copy would be taken as copied on the next start
				out.delete();
				throw e;
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
}
