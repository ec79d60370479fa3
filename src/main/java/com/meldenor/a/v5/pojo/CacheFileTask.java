/*
 * Fetches one URL into a cache location as a Callable. The CacheFile is passed to an optional
 * handler, and Constants.done is signalled afterwards.
 */
package com.meldenor.a.v5.pojo;

import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.cacheutils.CacheFile;
import com.meldenor.a.v5.utils.Constants;

import java.util.concurrent.Callable;

public class CacheFileTask implements Callable<Boolean> {
	private String _url;
	private String _place_to_store;
	private JobHandler _handler;
	
	public CacheFileTask(String url, String place_to_store){
		_url = url;
		_place_to_store = place_to_store;
	}
	
	public CacheFileTask(String url, String place_to_store, JobHandler handler){
		this(url, place_to_store);
		_handler = handler;
	}
	
	@Override
	public Boolean call(){
		CacheFile cacheFile = new CacheFile(_place_to_store);
		cacheFile.get(_url, false);
		
		if (_handler != null) {
			_handler.setResult(cacheFile);
			_handler.sendEmptyMessage(Constants.done);
		}
		
		// Always true whatever the fetch did, so the return value carries no success information.
		return true;
	}
}
