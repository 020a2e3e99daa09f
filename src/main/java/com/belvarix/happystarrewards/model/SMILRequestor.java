/*
 * Callback that receives a request's outcome as an "error" or "success" entry.
 */
package com.belvarix.happystarrewards.model;

import java.util.Hashtable;

public interface SMILRequestor {

	public void processResult(Hashtable<String,Object> result);
	
}
