/*
 * Reads and writes JSON and plain text in the app's private storage through an Android Context,
 * and turns JsonNode values into Java values with fallback defaults. Every JSON read goes through
 * one lazily created Jackson ObjectMapper that ignores unknown properties. loadJsonFile tries the
 * private file first and then a bundled asset of the same name. Failures are logged or swallowed
 * and give null instead of throwing.
 */
package com.meldenor.a.v5.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {

	/**
	 * Overwritten with the current private file names on each loadString and saveString call.
	 */
	static String[] existingFiles;

	/**
	 * Shared by all JSON reads and created on the first mapper() call.
	 */
	static ObjectMapper mapper = null;

	/**
	 * Creates a new JsonNode from the given String in JSON format.
	 * @param jsonString The string to turn into a JSON Object
	 * @return The newly created JsonNode from the String, NULL if it fails
	 */
	public static final JsonNode fromString(String jsonString){
		JsonNode json = null;
		ObjectMapper mapper = mapper();
		try {
			json = mapper.readValue(jsonString, JsonNode.class);
		} catch (Exception ex){
			MeldenorLog.Log(ex);
		}
		return json;
	}

	public static final ObjectMapper mapper(){
		// The unknown-properties setting is reapplied on every call, not only when the mapper is
		// created.
		if(mapper == null)mapper = new ObjectMapper();
		//we want to ignore attributes that we are not interested in.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

	public static final JsonNode loadJsonFile(String filename, Context context){
		JsonNode ret = null;
		try {
			FileInputStream fin = context.openFileInput(filename);
			ret = mapper().readValue(new InputStreamReader(fin, "UTF-8"), JsonNode.class);
			fin.close();
		} catch(Exception e) {
			try {
				// Reached when the private file is missing or fails to parse; a missing asset is
				// silent and leaves ret null.
				ret = mapper().readValue(context.getAssets().open(filename), JsonNode.class);
			} catch (FileNotFoundException fex){
			} catch (Exception ex) {
				Log.e("" + context,  "Error in JsonUtils:loadJsonFile:" + ex.getMessage());
				ret = null;
			}
		}
		return ret;

	}
	
	public static final String loadString(String filename, Context activity ) {
		existingFiles = activity.fileList();
		// Stays null when the file does not exist, since that case is caught without logging.
		String results = null;
		try {
			FileInputStream fis = activity.openFileInput(filename);
			InputStreamReader isr = new InputStreamReader(fis);
			try {
				// The buffer is sized from available(), and the loop stops when the buffer is full
				// or the stream ends; for example, a 10-byte ASCII file gives a 10-char string.
				char[] inputBuffer = new char[fis.available()];
				int length = 0, read;
				while (length < inputBuffer.length && (read = isr.read(inputBuffer, length, inputBuffer.length - length)) != -1) {
					length += read;
				}
				results = new String(inputBuffer, 0, length);
			} finally {
				isr.close();
			}
		} catch (FileNotFoundException fnfe) {
			//this is expected.
		} catch (Exception e) {
			Log.e("" + activity,  "Error in JsonUtils:loadString:" + e.getMessage());
			results = null;
		}
		return results;
	}

	/**
	 * @param filename The file to save to
	 * @param json The JSON to save
	 * @param activity The context
	 */
	public static final void saveJsonFile(String filename, JsonNode json, Context activity){
		try {
			// MODE_PRIVATE replaces any existing contents of the file.
			OutputStream out = activity.openFileOutput(filename,Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,"UTF-8"));
			writer.append(json.toString());
			writer.close();
		} catch (Exception ex){
			Log.e("" + activity, "Error in JsonUtils:saveJsonFile:" + ex.getMessage());
		}
	}

	public static final void saveString(String filename, String contents, Context activity ) {
		existingFiles = activity.fileList();
		try {
				FileOutputStream outputStream = activity.openFileOutput(filename,Context.MODE_PRIVATE);
				try {
					// getBytes uses the platform default charset, unlike the UTF-8 writer in
					// saveJsonFile.
					outputStream.write(contents.getBytes());
				} finally {
					outputStream.close();
				}
		} catch (Exception e) {
			Log.e("" + activity, "Error in JsonUtils:saveString:" + e.getMessage());
		}
	}

	public static final void deleteAllCacheFiles(Context activity) {
		// Removes every file in the private file directory, not only files written by this class.
		String[] files = activity.fileList();
		for(String filename : files) {
			activity.deleteFile(filename);
		}
	}
	
	public static final String toString(JsonNode json){
		return json != null && !json.isNull() ? json.getTextValue() : null;
	}

	public static final int toInt(JsonNode json, int defaultvalue){
		return json != null && !json.isNull() ? json.getIntValue() : defaultvalue;
	}

	public static final int toInt(JsonNode json){
		// A missing or JSON-null node gives -1, the same result as a stored -1.
		return toInt(json, -1);
	}

	public static final Boolean toBoolean(JsonNode json){
		return json != null && !json.isNull() ? json.getBooleanValue() : false;
	}

	public static final double toDouble(JsonNode json){
		// Missing nodes give -1, which cannot be told apart from a stored -1.0.
		return json != null && !json.isNull() ? json.getDoubleValue() : -1;
	}
}
