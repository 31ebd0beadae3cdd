/*
 * Sends form-encoded POST requests and returns the access_token from a successful JSON reply. Each
 * call builds a fresh client from OpenApiHttpHelper.getNewHttpsClient, applies the timeout, and
 * shuts down its connection manager on every path, so no connection is reused between calls.
 * Errors are not thrown; they leave the result empty.
 */
package com.drarano.mydlink.openapi;

import ___com.testActivity.LogEx;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OpenApiPostHelper {
	public static String doPost(String uri, List<NameValuePair> nameValuePair) {
		return doPost(uri, nameValuePair, 30000);
	}

	/**
	 * A 200 body like {"data":{"access_token":"T"}} returns "T". Any other status, an I/O error or
	 * a JSON error returns "". The timeout, in milliseconds, covers both connecting and reading.
	 */
	public static String doPost(String uri, List<NameValuePair> nameValuePair,
			int timeOut) {
		
		int responseCode = 200;
		String result = "";

		HttpPost httpPost = new HttpPost(uri);
		
		HttpClient client = OpenApiHttpHelper.getNewHttpsClient();
		
		
		
		// set request head
		httpPost.setHeader("Content-Type",
				"application/x-www-form-urlencoded");
		
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeOut);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeOut);
		try {
			// set request parameter
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			// execute request
			HttpResponse httpResponse = client.execute(httpPost);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			JSONTokener jsonParser = new JSONTokener(resultString);
			if(responseCode==200)
			{
				JSONObject entry = (JSONObject) jsonParser.nextValue();
				JSONObject dataInfo = entry.getJSONObject("data");
				result = dataInfo.getString("access_token");
			}
			else if(responseCode==400)
			{
				// The 400 error fields are read only to print the user. A missing field raises
				// JSONException, which is caught, and the result stays "" either way.
				JSONObject entry = (JSONObject) jsonParser.nextValue();
				JSONObject errorInfo = entry.getJSONObject("error");
				String user=errorInfo.getString("User");
				String code=errorInfo.getString("code");
				String message=errorInfo.getString("message");
				System.out.println("postdebug:"+user);
			}
			LogEx.d(TAG, "The uri is "+uri+" The dopost function return is " + result);

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (JSONException ex) {
			ex.printStackTrace();		
		} finally {
			if (client != null) {	
				client.getConnectionManager().shutdown(); // 关闭连接
			}
		}
		return result;

	}

	public static String doFastPost(String uri, List<NameValuePair> nameValuePair) {
		// Same as doPost, but with a 3000 ms timeout instead of 30000 ms.
		return doPost(uri, nameValuePair, 3000);
	}
	
	private static final String TAG="OpenApiPostHelper";
}
