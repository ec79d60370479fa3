/*
 * Runs one API call as a Callable and turns any exception into a network-error result. When a
 * handler is given, the result is stored on it before Constants.done is sent.
 */
package com.meldenor.a.v5.pojo;

import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.util.concurrent.Callable;

public class ApiTask implements Callable<APIResult> {
	private API _api;
	private APIHandler _handler;
	
	public ApiTask(API api){
		_api = api;
	}
	
	public ApiTask(API api, APIHandler handler){
		_api = api;
		_handler = handler;
	}

	@Override
	public APIResult call() {
		APIResult result;
		try {
			result = _api.run();
		}
		catch (Exception e) {
			MeldenorLog.Log(e);
			result = new APIResult();
		}
		if (_handler != null) {
			// The result is set before the message goes out, so the handler already holds it when
			// done arrives.
			_handler.setAPIResult(result);
			_handler.sendEmptyMessage(Constants.done);
		}
		return result;
	}
}
