/*
 * One step for PageFragment.next: a returned fragment is stepped again, and null stops the loop.
 */
package com.ixrovel.billoader.utils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public interface Next {

	public PageFragment next(PageFragment pageFragment) throws ClientProtocolException, IOException;
	
}
