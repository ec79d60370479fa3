/*
 * Wraps the outcome of one API call: either a network failure (the no-argument constructor) or a
 * reply held as raw text or as a parsed JSON tree. Success and the error text are read from the
 * reply's "success" and "error" fields.
 */
package com.meldenor.a.v5.pojo;

import android.util.Log;

import com.meldenor.a.v5.utils.JsonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonNode;

public class APIResult {

	String response;
	int what;
	String requestId;
	/**
	 * Starts false, and only the no-argument constructor sets it, so any result built from a reply
	 * counts as having reached the server.
	 */
	Boolean networkError = false;
	InputStream _is;
	JsonNode _json;

	public APIResult() {
		networkError = true;
	}

	public APIResult(String response, String requestId, int what) {
		this.requestId = requestId;
		this.what = what;
		this.response = response;
	}

	public APIResult(JsonNode json, String requestId, int what) {
		this.requestId = requestId;
		this.what = what;
		_json = json;
	}

	public Boolean isSuccess() {
		if (networkError) {
			return false; // if there is a network error then we should
							// consider the call unsuccessful
		}
		return getJson() != null && getJson().get("success").getBooleanValue();
	}

	public Boolean isNetworkError() {
		return networkError;
	}

	/**
	 * Parses the raw reply once and caches the tree. On a parse failure it logs and returns null
	 * without caching, so every later call parses and logs again.
	 */
	public JsonNode getJson() {
		if (_json == null) {
			try {
				_json = JsonUtils.mapper().readValue(response, JsonNode.class);
			} catch (IOException e) {
				Log.e("APIResult", "Error posting data:" + e.getMessage());
				return null;
			}
		}
		return _json;
	}

	public String getErrorMessage() {
		String s;
		if (networkError) {
			s = "Network error";
		} else {
			// Falls back to the plain "Error" text when the reply has no parseable JSON or no
			// "error" field.
			JsonNode error = getJson() == null ? null : getJson().get("error");
			if (error == null) {
				s = "Error";
			} else {
				s = error.getTextValue();
			}
		}
		return s;
	}

	@Override
	public String toString() {
		StringBuilder work = new StringBuilder();

		if (isSuccess()) {
			work.append("success=true,");
		} else {
			work.append("success=false,");
		}

		if (isNetworkError()) {
			work.append("networkError=true,");
		} else {
			work.append("networkError=false,");
		}

		if (getJson() == null) {
			work.append("jsonNode is null");
		} else {
			work.append("jsonNode:" + getJson().toString());
		}
		return work.toString();
	}
}
