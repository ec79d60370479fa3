/*
 * Fetches categories by running CT0001 through ApiTask. On success it writes the returned JSON to
 * categories.json through the app-wide file saver, and run reports true only when both the call
 * and the save succeed.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.CT0001;
import com.meldenor.a.v5.cacheutils.SaveFile;

import org.apache.http.protocol.HttpContext;

public class CategoriesLoader{
	
	private HttpContext _httpContext;
	
	private Context _context;
	
	public CategoriesLoader(HttpContext httpContext, Context context){
		_httpContext = httpContext;
		_context = context;
	}
	
	public Boolean run(){

		/**
		 * Call CT0001
		 */
		Boolean ret = false;
		CT0001 getCategoriesAPI = new CT0001(Config.apiUrl, _httpContext, _context);
		ApiTask task = new ApiTask(getCategoriesAPI);
		// call is invoked directly, so the request runs on the caller's thread and run blocks
		// until it finishes.
		APIResult result = task.call();
		if (result != null && result.isSuccess()) {
			SaveFile fileSaver = MyApp.fileSaver;
			ret = fileSaver.saveJsonFile("", "categories.json", result.getJson());
		}
		return ret;
	}
}
