/*
 * Builds Apache HttpClient instances and runs single requests on them, turning HTTP status codes
 * and JSON error bodies into checked exceptions. getClient picks a plain or TLS client by the URI
 * prefix, and both get 10-second timeouts and a redirect handler that never follows redirects.
 * That handler is what lets getRedirectUri read a 302's Location header instead of ending at the
 * target. getRedirectUri expects a 302 and getString expects a 200; timeouts become
 * SocketException, and other I/O or protocol failures become NetAccessException.
 */
package com.drarano.mydlink.openapi;

import ___com.testActivity.LogEx;

import android.text.TextUtils;

import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.util.HttpClientHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OpenApiHttpHelper {

    private static final String TAG = "OpenApiHttpHelper";

    /**
     * The match is case-sensitive, so a URI starting with "HTTPS" gets the plain client. A null
     * uri throws NullPointerException.
     */
    public static DefaultHttpClient getClient(final String uri) {
        DefaultHttpClient client = null;
        if (uri.startsWith("https")) {
            client = getHttpsClient();
        } else {
            client = getHttpClient();
        }

        return client;
    }

    /**
     * Connect and read timeouts are 10000 ms each, and stale checking tests pooled connections
     * before reuse.
     */
    public static DefaultHttpClient getHttpClient() {
        DefaultHttpClient client = HttpClientHelper.getClient("http");
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
        HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
        client.setRedirectHandler(new MyDefaultRedirectHandler());
        return client;
    }

    protected static DefaultHttpClient getHttpsClient() {
        DefaultHttpClient client = HttpClientHelper.getClient("https");
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
        HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
        client.setRedirectHandler(new MyDefaultRedirectHandler());
        return client;
    }

    /**
     * Maps the response by status: 302 returns the Location value, 400 and 503 are classified from
     * their JSON body, and any other status throws ResponseInvalidException. The client must not
     * follow redirects itself, or execute would never return the 302.
     */
    public static String getRedirectUri(AbstractHttpClient httpClient, HttpUriRequest method)
            throws NetAccessException, ResponseInvalidException, SocketException,
            ResponseIsEmptyException, UserInvalidException, ServerInvalidException,
            TimestampErrorException {
        HttpResponse response = null;
        String resultString = "";
        String serverMsg = "";
        String returnString = "";

        try {
            // set timeout
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
            response = httpClient.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();

            // Only 302 counts as a redirect; 301, 303 and 307 fall through to
            // ResponseInvalidException.
            if (statusCode == 302) {
                // get redirect uri
                Header headers[] = response.getAllHeaders();
                // Header names are compared case-sensitively against "Location", and the first
                // matching header wins.
                for (int i = 0; i < headers.length; i++) {
                    String name = headers[i].getName();
                    String value = headers[i].getValue();
                    if ("Location".equals(name)) {
                        returnString = value;
                        break;
                    }
                }

                // A missing or empty Location value is treated as an empty response.
                if (!TextUtils.isEmpty(returnString)) {
                    return returnString;
                } else {
                    throw new ResponseIsEmptyException();
                }

            } else if (statusCode == 400) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    resultString = EntityUtils.toString(entity);

                    if (resultString != null) {
                        LogEx.i(TAG, "error message:" + resultString);
                    }

                    // Matches raw text rather than parsed JSON, so the body must contain "code":13
                    // with no space after the colon. The code-13 check runs before the code-10
                    // check.
                    if (resultString != null && resultString.contains("\"code\":13")) {
                        throw new UserInvalidException();
                    } else if (resultString != null && resultString.contains("\"code\":10")
                            && resultString.contains("\"timestamp\":")) {
                        // A body like {"error":{"code":10,"timestamp":"X"}} throws
                        // TimestampErrorException with message "X". A missing error object or
                        // timestamp field surfaces as ResponseInvalidException.
                        try {
                            JSONTokener jsonParser = new JSONTokener(resultString);
                            JSONObject entry = (JSONObject) jsonParser.nextValue();
                            JSONObject errorInfo = entry.getJSONObject("error");
                            String timestamp = errorInfo.getString("timestamp");
                            throw new TimestampErrorException(timestamp);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            throw new ResponseInvalidException();
                        }
                    } else {
                        throw new ResponseInvalidException();
                    }
                } else {
                    throw new ResponseIsEmptyException();
                }
            } else if (statusCode == 503) {
                // Expects a body shaped like {"data":{"info":[{"msg":"M"}]}}, where only the first
                // info entry's msg is read; "M" becomes the ServerInvalidException message.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    resultString = EntityUtils.toString(entity);

                    if (resultString != null) {
                        LogEx.i(TAG, "error message:" + resultString);
                    }

                    if (resultString != null) {
                        try {
                            JSONTokener jsonParser = new JSONTokener(resultString);
                            JSONObject entry = (JSONObject) jsonParser.nextValue();
                            JSONObject dataInfo = entry.getJSONObject("data");

                            JSONArray infoArray = dataInfo.getJSONArray("info");

                            if (infoArray != null && infoArray.length() >= 1) {
                                JSONObject dataObject = (JSONObject) infoArray.get(0);

                                serverMsg = (String) dataObject.get("msg");
                            }

                            // An empty info array leaves serverMsg empty, so that case also ends
                            // as ResponseInvalidException.
                            if (!TextUtils.isEmpty(serverMsg)) {
                                throw new ServerInvalidException(serverMsg);
                            } else {
                                throw new ResponseInvalidException();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            throw new ResponseInvalidException();
                        }
                    } else {
                        throw new ResponseInvalidException();
                    }
                } else {
                    throw new ResponseIsEmptyException();
                }
            } else {
                throw new ResponseInvalidException();
            }
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            throw new SocketException();
        } catch (ConnectTimeoutException ex) {
            ex.printStackTrace();
            throw new SocketException();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            throw new NetAccessException();
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            throw new NetAccessException();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new NetAccessException();
        } catch (ResponseIsEmptyException ex) {
            ex.printStackTrace();
            throw new ResponseIsEmptyException();
        }
    }

    /**
     * Uses the client's existing timeouts unchanged. On 200 the body is decoded with encode, which
     * applies only when the response declares no charset.
     */
    public static String getString(AbstractHttpClient httpClient, HttpUriRequest method,
            String encode) throws NetAccessException, ResponseNot200Exception, SocketException,
            ResponseIsEmptyException, UserAccessTokenInvalidException {
        HttpResponse response = null;

        try {
            response = httpClient.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    return EntityUtils.toString(entity, encode);
                } else {
                    throw new ResponseIsEmptyException();
                }
            } else if (statusCode == 400) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String resultString = EntityUtils.toString(entity);
                    // Only a 400 body containing "code":14 throws UserAccessTokenInvalidException;
                    // a 400 without a body or without that code throws ResponseNot200Exception.
                    if (resultString != null && resultString.contains("\"code\":14")) {
                        throw new UserAccessTokenInvalidException();
                    }
                }
                throw new ResponseNot200Exception();
            } else {
                throw new ResponseNot200Exception();
            }
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            throw new SocketException();
        } catch (ConnectTimeoutException ex) {
            ex.printStackTrace();
            throw new SocketException();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            throw new NetAccessException();
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            throw new NetAccessException();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new NetAccessException();
        } catch (ResponseIsEmptyException ex) {
            ex.printStackTrace();
            throw new ResponseIsEmptyException();
        }
    }

    /**
     * Uses HTTP/1.1 with UTF-8 content, plain sockets on port 80 and TlsSniSocketFactory on port
     * 443, behind a thread-safe connection manager. No timeouts or redirect handler are set here.
     * If any setup step throws, a default DefaultHttpClient is returned instead.
     */
    public static DefaultHttpClient getNewHttpsClient() {
        DefaultHttpClient ret;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", new TlsSniSocketFactory(), 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            ret = new DefaultHttpClient();
        }
        return ret;
    }
}
