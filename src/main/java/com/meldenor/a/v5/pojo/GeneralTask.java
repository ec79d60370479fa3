package com.meldenor.a.v5.pojo;

import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.utils.Constants;

import java.util.concurrent.Callable;

public abstract class GeneralTask implements Callable<Object>{

	private JobHandler _handler;
	
	public GeneralTask(){
		// do nothing
	}
	
	public GeneralTask(JobHandler handler){
		_handler = handler;
	}
	
	// this does the actual processing; the result is passed to the handler
	public abstract Object run();
	
	/**
	 * Runs the task, then reports to the handler only if one was given. The result is returned
	 * either way.
	 */
	public Object call() {
		Object result = run();
		if (_handler != null) {
			_handler.setResult(result);
			_handler.sendEmptyMessage(Constants.done);
		}
		return result;
	}

}
