/*
 * Writes a JsonNode as UTF-8 text to basePath + dir + filename, creating the folders first, and
 * returns false instead of throwing when the write fails. The parts are joined without separators,
 * so basePath or dir must supply them.
 */
package com.meldenor.a.v5.cacheutils;

import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.codehaus.jackson.JsonNode;

/* Saves JSON files under basePath. */
public class SaveFile {

	private String basePath;

	public SaveFile(String basePath) {
		this.basePath = basePath;
	}

	public boolean saveJsonFile(String dir, String filename, JsonNode json) {
		try {
			File folder = new File(basePath + dir);
			folder.mkdirs();
			try (OutputStream os = new FileOutputStream(new File(folder, filename))) {
				os.write(json.toString().getBytes("UTF-8"));
			}
			return true;
		} catch (Exception e) {
			MeldenorLog.Log("e", "SaveFile", "saveJsonFile " + dir + filename, null, e);
			return false;
		}
	}
}
