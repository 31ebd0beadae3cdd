package com.drarano.mydlink.openapi;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the client hand 3xx responses back unchanged, so getRedirectUri can read the 302.
 */
public class MyDefaultRedirectHandler  extends DefaultRedirectHandler{

	// never follow redirects; callers read the Location header themselves
	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		return false;
	}

}
