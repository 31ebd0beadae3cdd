/*
 * Base for stream sources that run as a Runnable: it holds the host address and credentials,
 * forwards frames, raw data, errors and completion to one registered listener, and sends
 * authenticated HTTP GET commands to the device. Callers set host info first, because httpRequest
 * builds its URL and Basic authorization from those fields. Subclasses supply connect, disconnect,
 * startStream and stopStream. The constants hold command paths and format strings, the keys used
 * to pick values out of replies, and the pieces of a raw request. Replies are CRLF-separated
 * key=value lines, which getDataInKey scans.
 */
package com.drarano.Mydlink_View_NVR.model;

import ___com.testActivity.LogEx;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public abstract class StreamSource implements Runnable {
	
	public static final String TAG = "StreamSource";
	
	/**
	 * Two MiB, that is 2*1024*1024 = 2097152 bytes.
	 */
	public final static int MAX_FRAME_SIZE = 2*1024*1024;

	public final static String CRLF = "\r\n";
	public final static int BUFFER_SIZE = 4 * 1024;
	public final static int BUFFER_SIZE_FOR_HEADER = 4 * 1024;
	public final static String STATUS_ONLINE = "1";
	public final static String STATUS_OFFLINE = "0";

	/**
	 * CR LF CR LF is the blank line that ends an HTTP header block; CRLF_LIVE is a single line
	 * end.
	 */
	public final static byte[] CRLF_CRLF_LIVE = { 0x0D, 0x0A, 0x0D, 0x0A };
	public final static byte[] CRLF_LIVE = { 0x0D, 0x0A };

	public final static int READ_TAG_HTTP_HEADERS = 0;
	public final static int READ_TAG_PAYLOAD_HEADER = 1;
	public final static int READ_TAG_PAYLOAD = 2;
	public final static int _TYPE_VIDEO = 0;
	public final static int _TYPE_AUDIO = 1;

    /**
     * Each header piece already ends in CRLF, so they can be joined after HTTP_GET_PATTERN; a
     * request still needs one more CRLF to close its headers. HEADER_HOST and HTTP_GET_PATTERN
     * each take one %s.
     */
    public final static String HEADER_USER_AGENT       = "User-Agent: MyHttpClient 1.0" + CRLF;
    public final static String HEADER_HOST             = "Host: %s" + CRLF;
    public final static String HEADER_CONNECTION       = "Connection: keep-alive" + CRLF;
    public final static String HTTP_GET_PATTERN        = "GET %s HTTP/1.1"  + CRLF;

	public final static int MAINTAIN_TIMER_INTERVAL     = 8000;

    public final static String COMMAND_LOGIN_KEY        = "login";
    public final static String COMMAND_LOGIN            = "config/login";
    public final static String COMMAND_LIVE_GET_LIVE_ID     = "live/getid";
    public final static String COMMAND_LIVE_GET_LIVE_ID_KEY = "id";
    /**
     * The live form takes the id as %s, while the playback form below takes %d and so needs a
     * numeric argument; String.format throws when the argument type does not match the conversion.
     */
    public final static String COMMAND_LIVE_MAINTAIN_ID = "live/getid?id=%s";

    public final static String COMMAND_PLAYBACK_GET_PLAY_ID_KEY = "id";
    public final static String COMMAND_PLAYBACK_GET_PLAY_ID = "play/getid";
    public final static String COMMAND_PLAYBACK_MAINTAIN_ID = "play/getid?id=%d";
    public final static String COMMAND_PLAYBACK_GET_DAY_LIST = "play/recdatelist?id=%s&recyear=%s&recmonth=%s";
    public final static String COMMAND_PLAYBACK_GET_MINUTE_LIST = "play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s";
    public final static String COMMAND_PLAYBACK_GET_LIST_TOTAL_KEY ="total";
    public final static String COMMAND_PLAYBACK_GET_LIST_START_KEY ="start";
    public final static String COMMAND_PLAYBACK_STREAM = "/play/mav/nvrprofilestream?id=%s&avdevid=%s&profile=%d";
    public final static String COMMAND_PLAYBACK_CHECK_RECORDING_KEY = "recmode";
    public final static String COMMAND_PLAYBACK_CHECK_RECORDING_CMD = "config/recmode";
    public final static String COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_KEY = "record";
	public final static String COMMAND_PLAYBACK_CHECK_MANUAL_RECORDING_CMD = "config/manrecord";
	public final static String COMMAND_PLAYBACK_RECORDING_CMD = "config/manrecord?record=%d";
    public final static String COMMAND_PLAYBACK_CHECK_PLAY_STATUS = "play/opstatus?id=%s"; 
    public final static String COMMAND_PLAYBACK_CHECK_PLAY_STATUS_KEY = "playop";
    public final static String COMMAND_PLAYBACK_SEARCH = "play/searchdata?id=%s&%s";
    public final static String COMMAND_PLAYBACK_STOP = "play/opstop?id=%s"; 
    public final static String COMMAND_PLAYBACK_PLAY = "play/opplay?id=%s"; 
    public final static String COMMAND_PLAYBACK_PAUSE = "play/oppause?id=%s"; 
    public final static String COMMAND_PLAYBACK_PLAY_SPEED = "play/speed?id=%s&speed=%s";
    public final static String COMMAND_PLAYBACK_STOP_KEY = "status";
    public final static String COMMAND_PLAYBACK_PLAY_KEY = "status";
    public final static String COMMAND_PLAYBACK_PAUSE_KEY= "status";
    public final static String COMMAND_PLAYBACK_PLAY_SPEED_KEY = "speed";
    public final static String COMMAND_PLAYBACK_SEARCH_CMD = "avdevids=%s&recstarttime=%s&recendtime=%s";
    public final static String COMMAND_PLAYBACK_PLAY_TIME_JUMP = "play/timeslider?id=%s&mode=0&jumptime=%dd";
    public final static String COMMAND_PLAYBACK_PLAY_TIME_JUMP_KEY = "starttime";
    
    /**
     * The three live stream paths differ only in how many avdevid entries they list: 4, 9 and 16.
     * Each takes the live id for its %s.
     */
    public final static String DEVICE_CONNECTION_URL_FORMAT = "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1&profile=1";
    public final static String DEVICE_DNR312L_CONNECTION_URL_FORMAT = "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1,1,1,1,1,1&profile=1";
    public final static String DEVICE_DNR322L_CONNECTION_URL_FORMAT = "/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1&profile=1";
    /**
     * httpRequest returns this text in place of a reply on any failure, so callers must compare
     * against it before parsing.
     */
    public final static String HTTP_REQUEST_FAIL = "Http Request Failed.";
	private String _ip;
	private int _port;
	private String _username;
	private String _password;

	public String ConnectionString;

	/**
	 * Only one listener is kept, and transient keeps it out of Java serialization. The callbacks
	 * below check it for null, so events are dropped when none is set.
	 */
	transient public IStreamSourceListener _listener;

	/**
	 * Leaves any stored user name and password unchanged.
	 */
	public void setHostInfo(String ip, int port) {
		_ip = ip;
		_port = port;
	}


	public void setHostInfo(String ip, int port, String id, String pwd) {
		_ip = ip;
		_port = port;
		_username = id;
		_password = pwd;
	}

	public String getIP() {
		return _ip;
	}

	public int getPort() {
		return _port;
	}

	/**
	 * httpRequest uses this and getPWD to build the Basic authorization value.
	 */
	protected String getUser() {
		return _username;
	}

	protected String getPWD() {
		return _password;
	}

	public void setOnlyIFrame(boolean value) {

	}

	abstract public void connect();

	abstract public void disconnect();

	abstract public void startStream();

	abstract public void stopStream();

	public void setListenr(IStreamSourceListener listener) {
		_listener = listener;
	}

	protected void onReceiveSegment(Bitmap frame) {
		if (_listener != null)
			_listener.onReceiveSegment(frame);
	}

	protected void onError() {
		if (_listener != null)
			_listener.onError();
	}

	protected void onFinish() {
		if (_listener != null)
			_listener.onFinish();
	}
	
	protected void OnReceiveData(byte[] data, byte[] dataHeader, boolean audioMode) {
		if (_listener != null)
			_listener.onReceiveData(data, dataHeader, audioMode);
	}
	
    /**
     * Returns the value from the first CRLF-separated line of the form name=value whose lowercased
     * name contains key, or null when no line matches. Lines with no '=' or more than one are
     * skipped, and so is name= with an empty value, because split drops trailing empty parts. For
     * "status=ok" and key "status" it returns "ok". The key itself is not lowercased, so an
     * uppercase key never matches, and a key that is only part of a name, such as "id" inside
     * "avdevid", also matches.
     */
    public String getDataInKey(String data, String key){
        try {
            String[] lines = new String(data.getBytes(), "UTF-8").split(CRLF);

            for (String line : lines) {
                String[] pair = line.split("=");
                if (pair.length == 2) {
                    String temp = pair[0].toLowerCase();
                    if (temp.contains(key))
                        return pair[1];
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits the first line into version, code and reason, and returns them only when there are
     * three parts and the first holds "HTTP/1.". For example, "HTTP/1.1 200 OK" gives ["HTTP/1.1",
     * "200", "OK"], while empty data or a line with no reason phrase gives null.
     */
    public String[] getStatusLine(byte[] data){
        try {
            String[] lines = new String(data, "UTF-8").split(CRLF);
            String[] status = lines[0].split(" ", 3);// the reason phrase may hold spaces

            if (status.length == 3)
                if (status[0].toUpperCase().contains("HTTP/1."))
                    return status;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

	public String httpRequest(String host, int port, String comm, String key){
        final String baseURL    = "http://%s:%d/%s";
        String strURL           = String.format(Locale.US, baseURL, host, port, comm);
        String strUserInfo      = String.format(Locale.US, "%s:%s", getUser(), getPWD());
        // Thirty seconds, applied both to connecting and to each read.
        final int TIMEOUT       = 30000;

        String strResponse      = "";
        LogEx.i(TAG, "httpRequest: " + strURL);

        try {
            URL url = new URL(strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIMEOUT);
            conn.setConnectTimeout(TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            // NO_WRAP keeps the Base64 text on one line; a line break inside a header value would
            // split the request.
            conn.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(strUserInfo.getBytes(), Base64.NO_WRAP));

            // Starts the query
            conn.connect();

            String temp = String.format(Locale.US, "[%s][%s]", strURL, getUser());
            LogEx.i(TAG, temp);

            if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK))
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                // readLine strips line ends, so CRLF is appended to each line again; getDataInKey
                // relies on it to split the key=value lines.
                while ((line = reader.readLine()) != null){
                    strResponse += line;
                    strResponse += CRLF;
                }
                reader.close();
            }
            else {
                temp = String.format(Locale.US, "(%d) %s",
                        conn.getResponseCode(), conn.getResponseMessage());
                LogEx.i(TAG, temp);
                return HTTP_REQUEST_FAIL;
            }
        }
        catch (MalformedURLException e) {
            // A malformed URL is only logged. strResponse stays empty, so the return below still
            // gives HTTP_REQUEST_FAIL.
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
            return HTTP_REQUEST_FAIL;
        }

        return strResponse.isEmpty()
                ? HTTP_REQUEST_FAIL
                : (key != null) ? getDataInKey(strResponse, key) : strResponse;
    }


    /**
     * Runs httpRequest with params host, port as a decimal string, and command, and throws the
     * reply away. A port that is not a number makes Integer.valueOf throw inside the background
     * task.
     */
    public class httpRequestAsync extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... params) {
            httpRequest(params[0], Integer.valueOf(params[1]), params[2], null);
            return null;
        }
    }
}
