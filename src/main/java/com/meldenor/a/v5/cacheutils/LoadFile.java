package com.meldenor.a.v5.cacheutils;

import android.content.Context;

import com.meldenor.a.v5.utils.JsonUtils;

import java.io.File;

import org.codehaus.jackson.JsonNode;

/* Loads JSON files saved under basePath, falling back to the same path in the embedded assets. */
public class LoadFile {

	private String basePath;
	private Context context;

	public LoadFile(String basePath, Context context) {
		this.basePath = basePath;
		this.context = context;
	}

	public JsonNode loadJsonFile(String dir, String filename) {
		try {
			return JsonUtils.mapper().readValue(new File(basePath + dir, filename), JsonNode.class);
		} catch (Exception e) {
			try {
				return JsonUtils.mapper().readValue(context.getAssets().open(dir + filename), JsonNode.class);
			} catch (Exception ex) {
				return null;
			}
		}
	}
}
