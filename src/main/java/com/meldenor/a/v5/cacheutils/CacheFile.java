/*
 * Downloads a URL into a cache directory with an HTTP GET, skipping the download when the target
 * file already exists unless force is set. get streams the body into a ".part" sibling and renames
 * it onto the target only after a full 200 response, so a failed download never sits under the
 * final name. getFile returns the file set by the last successful get; after a failure or an empty
 * URL it keeps its previous value, null at first.
 */
package com.meldenor.a.v5.cacheutils;

import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/* Downloads one URL into a directory (relative ones are under Config.fileStorageFullPath), unless already there. */
public class CacheFile {

	private File dir;
	private File file;

	public CacheFile(String placeToStore) {
		// Absolute paths are used as given; relative ones are appended to
		// Config.fileStorageFullPath by plain concatenation, so that path has to end with a
		// separator.
		dir = new File(placeToStore).isAbsolute() ? new File(placeToStore) : new File(Config.fileStorageFullPath + placeToStore);
	}

	public void get(String url, boolean force) {
		if (url == null || url.length() == 0) return;
		File target = new File(dir, Cache.getFilenameFromUrlString(url));
		if (target.exists() && !force) {
			file = target;
			return;
		}
		File tmp = new File(dir, target.getName() + ".part");
		try {
			HttpParams params = new BasicHttpParams();
			// Gives up after 20 s without a connection or 30 s without data between reads.
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(url));
			try (InputStream is = response.getEntity().getContent()) {
				// Checked inside the try-with-resources so the entity stream is still closed for a
				// non-200 answer.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new Exception("HTTP " + response.getStatusLine().getStatusCode());
				}
				dir.mkdirs();
				try (OutputStream os = new FileOutputStream(tmp)) {
					AssetsUtils.copyFile(is, os);
				}
			}
			// file is set only when the rename succeeds.
			if (tmp.renameTo(target)) file = target;
		} catch (Exception e) {
			// Removes any partial download; with force set, an existing target is left as it was.
			tmp.delete();
			MeldenorLog.Log("e", "CacheFile", "get " + url, null, e);
		}
	}

	public File getFile() {
		return file;
	}
}
