/*
 * Callback receiving an APIResult on load or close, or a disconnect.
 */
package com.meldenor.a.v5.utils;

import com.meldenor.a.v5.pojo.APIResult;

public interface CBTask {
		public abstract void loaded(APIResult result);
		public abstract void closed(APIResult result);
		public abstract void disconnected();		
	}
