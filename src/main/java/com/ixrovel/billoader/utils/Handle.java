/*
 * Callback that PageFragment.forEach calls once for each element its query matches.
 */
package com.ixrovel.billoader.utils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public interface Handle {

	public void handle(PageFragment pageFragment) throws ClientProtocolException, IOException;
	
}
