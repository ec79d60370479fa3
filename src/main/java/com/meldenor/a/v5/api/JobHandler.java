package com.meldenor.a.v5.api;

import android.os.Handler;
import android.os.Message;

/**
 * Handler that abstracts out handling of a job result
 */
public abstract class JobHandler extends Handler {
	
	private Object _result;
	
	public void setResult(Object result) {
		_result = result;
	}
	
	public void handleMessage(Message msg) {
		this.handleMessage(_result);
	}
	
	public abstract void handleMessage(Object result);
}
