/*
 * Android Handler that ignores each Message and passes the last stored APIResult to the subclass
 * callback.
 */
package com.meldenor.a.v5.api;

import android.os.Handler;
import android.os.Message;

import com.meldenor.a.v5.pojo.APIResult;

/**
 * Handler that abstracts out handling of APIResult
 */
public abstract class APIHandler extends Handler {
	
	private APIResult _result;
	
	public void setAPIResult(APIResult result) {
		_result = result;
	}
	
	/**
	 * Result is null unless setAPIResult ran first.
	 */
	public void handleMessage(Message msg) {
		this.handleMessage(_result);
	}
	
	public abstract void handleMessage(APIResult result);
}
