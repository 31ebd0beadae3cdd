/*
 * Builds Apache HTTP clients and turns one request into a response body, mapping every failure to
 * this package's checked exceptions. getClient swaps in TlsSniSocketFactory for https. getString
 * executes the request, accepts only status 200 and reads the entity as text.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.openapi.TlsSniSocketFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpClientHelper {

	/**
	 * A new client for one URL, or for the bare scheme name "http" or "https". For https the
	 * client uses TlsSniSocketFactory, which checks the server's certificate against the
	 * system's trusted ones. The caller shuts the client down.
	 */
	public static DefaultHttpClient getClient(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		if (url.startsWith("https")) {
			client.getConnectionManager().getSchemeRegistry()
					.register(new Scheme("https", new TlsSniSocketFactory(), 443));
		}
		return client;
	}

	/**
	 * The body of a 200 answer, never null. Timeouts give SocketException, other I/O and protocol
	 * failures NetAccessException.
	 */
	public static String getString(HttpClient client, HttpUriRequest request)
			throws NetAccessException, ResponseNot200Exception, SocketException,
			ResponseIsEmptyException {
		try {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any other code, even 204, throws before the body is read.
			if (statusCode != HttpStatus.SC_OK) {
				throw new ResponseNot200Exception("status " + statusCode);
			}
			HttpEntity entity = response.getEntity();
			// Only a missing entity counts as empty; a zero-length body comes back as "".
			String body = (entity == null) ? null : EntityUtils.toString(entity);
			if (body == null) {
				throw new ResponseIsEmptyException();
			}
			return body;
		} catch (SocketTimeoutException ex) {
			throw new SocketException(ex.toString());
		} catch (ConnectTimeoutException ex) {
			throw new SocketException(ex.toString());
		} catch (IOException ex) {
			// ClientProtocolException is an IOException too
			throw new NetAccessException(ex.toString());
		} catch (IllegalStateException ex) {
			throw new NetAccessException(ex.toString());
		}
	}
}
