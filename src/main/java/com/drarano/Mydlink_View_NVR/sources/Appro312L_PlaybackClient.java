/*
 * Plays back recorded video from a recorder over HTTP. startStream stores the channel and the
 * start and end times, then connect starts a worker thread. That thread's run method gets a
 * playback id, checks that the start time lies in a recorded range, sends the search command and
 * then streams frames from a socket to OnReceiveData. The control calls (play, pause, stop, speed,
 * goto, status) and the recorded-days and recorded-minutes queries all use the shared _playbackID,
 * so the control calls return null until an id exists. A fair one-permit semaphore makes each new
 * worker wait for the previous one, and the volatile _bIsPlaying flag is what ends the read loop,
 * which moves from HTTP headers to repeated frame header and payload pairs.
 */
package com.drarano.Mydlink_View_NVR.sources;

import ___com.testActivity.LogEx;

import android.util.Base64;

import com.drarano.Mydlink_View_NVR.BitArrayBufferEx;
import com.drarano.Mydlink_View_NVR.ByteArrayBufferEx;
import com.drarano.Mydlink_View_NVR.Core;
import com.drarano.Mydlink_View_NVR.model.ApproStreamAudioHeader;
import com.drarano.Mydlink_View_NVR.model.ApproStreamVideoHeader;
import com.drarano.Mydlink_View_NVR.model.StreamSource;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Runs as its own Runnable: connect hands this object to a new Thread, so run executes on the
 * worker while the public control and query methods run on the caller's thread.
 */
public class Appro312L_PlaybackClient extends StreamSource implements Runnable {

	public static final String TAG = "Appro312L_PlaybackClient";
	/**
	 * Worker thread created by connect and cleared by disconnect; disconnect treats null as
	 * nothing to stop.
	 */
	private volatile Thread _threadStreamSource;

	/**
	 * Nine comma-separated flags, one per channel index 0 to 8, with 1 only at the chosen channel;
	 * used as avdevids in the search command and in the stream URL.
	 */
	private String _playChannelsString = null;
	/**
	 * Expected as "year/month/day hour:minute", because the date is split on '/' and the time on
	 * ':' when requests are built; anything after the minute is ignored.
	 */
	private String _playStartTime = null;
	private String _playEndTime = null;
	/**
	 * Decimal channel number, used as avdevid when the recording list is requested.
	 */
	private String _playChannelString = null;
	private Object _playbackIDLocker = new Object();
	private Object _maintainPlayIDTimerLocker = new Object();
	/**
	 * One permit with fair ordering: run holds it for its whole life, so a worker started right
	 * after stopStream waits until the old worker has released it.
	 */
	private volatile Semaphore available = new Semaphore(1, true);
	/**
	 * Set by connect before the thread starts and cleared by disconnect; the read loop checks it
	 * once per socket read, so it is the signal that ends streaming.
	 */
	private volatile boolean _bIsPlaying = false;

	/**
	 * Session id from play/getid, shared by every play/ command; null means no session yet, and
	 * getRecordedMins sets it back to null on a failed request so the next call logs in again.
	 */
	private volatile String _playbackID = null;
	private volatile Socket socket = null;
	private volatile Timer _timer = null;
	/**
	 * Static, so the last mode read by doCheckRecordingMode is shared by all instances;
	 * setRecordingMode does not update it.
	 */
	static private ApproClientDefines.ApproDeviceRecordingMode _mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
	private int _channelNo;

	@Override
	public void startStream() {
		// Replays the last requested range; until startStream has been given times, nothing
		// happens.
		if (_playStartTime != null && _playEndTime != null) startStream(_channelNo, _playStartTime, _playEndTime);
	}

	public void startStream(int channel, String start, String end) {
		// Stopping first ends any running worker and clears _bIsPlaying, which connect checks
		// before it starts a new one.
		stopStream();
		_playStartTime = start;
		_playEndTime = end;
		_channelNo = channel;
        _playChannelString = ""+_channelNo;
        // Example: channel 2 gives "0,0,1,0,0,0,0,0,0"; a channel outside 0 to 8 gives all zeros.
        _playChannelsString = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d", _channelNo == 0 ? 1 : 0, _channelNo == 1 ? 1 : 0, _channelNo == 2 ? 1 : 0, _channelNo == 3 ? 1 : 0, _channelNo == 4 ? 1 : 0, _channelNo == 5 ? 1 : 0, _channelNo == 6 ? 1 : 0, _channelNo == 7 ? 1 : 0, _channelNo == 8 ? 1 : 0);
		connect();
	}

	@Override
	public void stopStream() {
		LogEx.i(TAG, "stopStream()");
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		disconnect();
		try {
			// The pause gives the worker time to see the cleared flag at its next read before
			// startStream connects a new worker; the semaphore in run still orders the two workers
			// if it has not.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	void invalidateGetPlayIDTimer() {
		// Shares the lock used by retainPlaybackID's follow-up step, so cancelling does not
		// interleave with it.
		synchronized (_maintainPlayIDTimerLocker) {
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}
		}
	}

	public void doSetRecordingModeAuto() {
		// Toggles on the cached _mode, so it matches the device only after doCheckRecordingMode
		// has run; any mode other than RM_Off switches to RM_Off.
		if (_mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off) setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Always);
		else setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Off);
	}

	public void setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode mode) {
		// The enum ordinal is sent as the record value, so reordering ApproDeviceRecordingMode
		// changes the command; doCheckRecordingMode reads 0 as RM_Off and 1 as RM_Always.
		String strCmd = String.format("config/manrecord?record=%d", mode.ordinal());

		httpRequestAsync request = new httpRequestAsync();
		try {
			// get() blocks the calling thread until the request finishes; failures are only
			// printed.
			request.execute(getIP(), String.valueOf(getPort()), strCmd).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	public String doPlay() {
		// Without a session id nothing is sent and null is returned.
		if (_playbackID == null) return null;

		String urlString = String.format("play/opplay?id=%s", _playbackID);
		// The last argument names the reply key whose value is returned, here the play status.
		return httpRequest(getIP(), getPort(), urlString, "status");
	}

	public String doGoto(int timeToJump) {
		if (_playbackID == null) return null;

		String strCmd = String.format("play/timeslider?id=%s&mode=0&jumptime=%dd", _playbackID, timeToJump);
		// Returns the reply value under 'starttime'; gotoTime counts six comma-separated fields as
		// success.
		return httpRequest(getIP(), getPort(), strCmd, "starttime");
	}

	public String doSpeed(String rate)
	{
		if (_playbackID == null) return null;

		String strCmd = String.format("play/speed?id=%s&speed=%s", _playbackID, rate);
		// rate is a device code, not a multiplier; playSpeed turns values such as 2000 into the
		// code "102".
		return httpRequest(getIP(), getPort(), strCmd, "speed");
	}

	public String doPause() {
		if (_playbackID == null) return null;

		String strCmd = String.format("play/oppause?id=%s", _playbackID);
		return httpRequest(getIP(), getPort(), strCmd, "status");
	}

	public String doStop() {
		if (_playbackID == null) return null;

		String strCmd = String.format("play/opstop?id=%s", _playbackID);
		return httpRequest(getIP(), getPort(), strCmd, "status");
	}

	String doCheckPlayStatus() {
		if (_playbackID == null) return null;

		String strCmd = String.format("play/opstatus?id=%s", _playbackID);
		// Reads the 'playop' key of the status reply.
		return httpRequest(getIP(), getPort(), strCmd, "playop");
	}

	public ApproClientDefines.ApproDeviceRecordingMode doCheckRecordingMode(int ch) {
		// ch is not part of the request.
		String strCmd = String.format("config/manrecord");
		String response = httpRequest(getIP(), getPort(), strCmd, "record");
		ApproClientDefines.ApproDeviceRecordingMode mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
		// Only the failure text is excluded; any other non-numeric reply makes Integer.valueOf
		// throw NumberFormatException. Values other than 0 and 1 leave RM_Off and still overwrite
		// _mode.
		if (!response.equals("Http Request Failed.")) {
			switch (Integer.valueOf(response)) {
				case 0:
					mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
					break;
				case 1:
					mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Always;
					break;
			}
			_mode = mode;
		}
		return mode;
	}

	boolean checkChannelFromChannelMap(String map, int ch) {
		// Treats map as one hex digit whose bits select channels 1 to 4, with bit 0 for channel 1
		// and bit 3 for channel 4. Example: "5" is binary 0101 and matches channels 1 and 3; "0"
		// or any string not listed matches none.
		return map.equals("1") ? ch == 1 : map.equals("2") ? ch == 2 : map.equals("3") ? ch == 1 || ch == 2 : map.equals("4") ? ch == 3 : map.equals("5") ? ch == 1 || ch == 3 : map.equals("6") ? ch == 2 || ch == 3 : map.equals("8") ? ch == 4 : map.equals("9") ? ch == 1 || ch == 4 : map.equals("a") ? ch == 2 || ch == 4 : map.equals("b") ? ch == 1 || ch == 2 || ch == 4 : map.equals("c") ? ch == 3 || ch == 4 : map.equals("d") ? ch == 1 || ch == 3 || ch == 4 : map.equals("e") ? ch == 2 || ch == 3 || ch == 4 : map.equals("f") ? ch == 1 || ch == 2 || ch == 3 || ch == 4 : false;
	}

	public int playSpeed(int speed)
	{
		String speedrate = null;
		int requireSpeed = speed;

		switch (speed) {
			case 1000:
				speedrate = "1";
				break;
			case 2000:
				speedrate = "102";
				break;
			case 4000:
				speedrate = "104";
				break;
			case 8000:
				speedrate = "108";
				break;
			case 16000:
				speedrate = "116";
				break;
			case 32000:
				speedrate = "132";
				break;
		}

		String retStatus = doSpeed(speedrate);
		// When the device confirms a different code, that code is mapped back. Example: asking for
		// 4000 sends "104", and a reply of "102" returns 2000. A null or unknown reply gives 0,
		// since Integer.valueOf(null) throws a NumberFormatException that is caught.
		if (retStatus == null || retStatus.equals(speedrate) == false)
		{
			int newSpeed = 0;
			try{
				int n = Integer.valueOf(retStatus);
				switch(n)
				{
					case 1:
						newSpeed = 1000;
						break;
					case 102:
						newSpeed = 2000;
						break;
					case 104:
						newSpeed = 4000;
						break;
					case 108:
						newSpeed = 8000;
						break;
					case 116:
						newSpeed = 16000;
						break;
					case 132:
						newSpeed = 32000;
						break;
					default:
						newSpeed = 0;
						break;

				}
			}catch (NumberFormatException ex) {
			}
			requireSpeed = newSpeed;
		}
		return requireSpeed;
	}

	public boolean gotoTime(int timeToJump) {
		String rStr = doGoto(timeToJump);
		if (rStr == null) return false;
		String[] startTime = rStr.split(",");
		// Success means the reply splits into six comma fields, the same shape as the times in the
		// recording list.
		return startTime.length == 6;
	}

	private boolean doCheckDateTimeForPlayback() {
		// Precondition: _playStartTime has the "year/month/day hour:minute" shape, or the index
		// reads below throw. The first page (start=0) of that day's recording list is requested.
		String[] tokens = _playStartTime.split(" ");
		String[] dateToken = tokens[0].split("/");
		String[] timeToken = tokens[1].split(":");

		String urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s", _playbackID, _playChannelString, 0, dateToken[0], dateToken[1], dateToken[2]);
		String response = httpRequest(getIP(), getPort(), urlString, null);

		int startY = Integer.valueOf(dateToken[0]);
		int startM = Integer.valueOf(dateToken[1]);
		int startD = Integer.valueOf(dateToken[2]);
		int starth = Integer.valueOf(timeToken[0]);
		int startm = Integer.valueOf(timeToken[1]);

		// 'total' is the number of rectime entries over all pages; without it, the loop stops at
		// the first missing entry.
		int totalRecord = 0;
		String retTotal = getDataInKey(response, "total");
		if (retTotal != null) totalRecord = Integer.valueOf(retTotal);
		for (int count = 0; ; ) {
			String key = String.format(Locale.US, "rectime%d", count);
			String retStr = getDataInKey(response, key);

			if (retStr != null) {
				// Each entry is "start;end" with six comma fields per side, of which the first
				// five are compared as year, month, day, hour and minute.
				String[] startAndEnd = retStr.split(";");
				if (startAndEnd.length == 2) {
					String[] thisStart = startAndEnd[0].split(",");
					String[] thisEnd = startAndEnd[1].split(",");
					if (thisStart.length == 6) {
						int thisStartY = Integer.valueOf(thisStart[0]);
						int thisStartM = Integer.valueOf(thisStart[1]);
						int thisStartD = Integer.valueOf(thisStart[2]);
						int thisStarth = Integer.valueOf(thisStart[3]);
						int thisStartm = Integer.valueOf(thisStart[4]);
						int thisEndY = Integer.valueOf(thisEnd[0]);
						int thisEndM = Integer.valueOf(thisEnd[1]);
						int thisEndD = Integer.valueOf(thisEnd[2]);
						int thisEndh = Integer.valueOf(thisEnd[3]);
						int thisEndm = Integer.valueOf(thisEnd[4]);

						// Year, month, day and hour are each checked against the range bounds on
						// their own, and then the minute decides at the boundary hours. Example: a
						// start of 13:30 against a range of 12:00 to 14:15 on the same day passes
						// the first case, because 13 lies strictly between 12 and 14.
						if ((startY >= thisStartY && startY <= thisEndY) && (startM >= thisStartM && startM <= thisEndM) && (startD >= thisStartD && startD <= thisEndD) && (starth >= thisStarth && starth <= thisEndh)) {
							if (starth > thisStarth && starth < thisEndh) return true;
							else if (starth == thisStarth && starth < thisEndh && startm >= thisStartm) return true;
							else if (starth > thisStarth && starth == thisEndh && startm <= thisEndm) return true;
							else if (starth == thisStarth && starth == thisEndh && startm >= thisStartm && startm <= thisEndm) return true;
						}
					}
				}
				count++;
			} else {
				// the list comes in pages, so a missing entry below 'total' means the next page has to be requested
				if (count < totalRecord) {
					urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s", _playbackID, _playChannelString, count, dateToken[0], dateToken[1], dateToken[2]);
					response = httpRequest(getIP(), getPort(), urlString, null);

					// A page without 'start' means there is nothing more; otherwise the loop goes
					// on with the same count against the new page.
					retStr = getDataInKey(response, "start");
					if (retStr == null) {
						return false;// 不再有后续资料
					} else {
						continue;
					}
				} else {
					break;  // 此趴检完后没有符合资料跳趣
				}
			}
		}
		return false;
	}

	public String doGetRecEffectiveDateTimeCommandForPlayback() {
		// Returns null when the start time lies in no recorded range, which makes run end without
		// streaming.
		if (doCheckDateTimeForPlayback() == false) {
			return null;// _playStartTime所选时间点不在录影资料范围里
		}

		String[] startTokens = _playStartTime.split(" ");
		String[] startDateToken = startTokens[0].split("/");
		String[] startTimeToken = startTokens[1].split(":");
		String[] endTokens = _playEndTime.split(" ");
		String[] endDateToken = endTokens[0].split("/");
		String[] endTimeToken = endTokens[1].split(":");

		// Seconds are always sent as 0. Example: start "Y/M/D 13:30", end "Y/M/D 14:00" on channel
		// 2 give avdevids=0,0,1,0,0,0,0,0,0&recstarttime=Y,M,D,13,30,0&recendtime=Y,M,D,14,00,0.
		String startTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0", startDateToken[0], startDateToken[1], startDateToken[2], startTimeToken[0], startTimeToken[1]);
		String endTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0", endDateToken[0], endDateToken[1], endDateToken[2], endTimeToken[0], endTimeToken[1]);

		return String.format("avdevids=%s&recstarttime=%s&recendtime=%s", _playChannelsString, startTime, endTime);
	}

	public void doSearchdataForPlay(String playTimeCommand) {
		// Without a session id nothing is sent; the reply is ignored.
		if (_playbackID != null) {
			String urlString = String.format("play/searchdata?id=%s&%s", _playbackID, playTimeCommand);
			httpRequest(getIP(), getPort(), urlString, null);
		}
	}

	public BitArrayBufferEx getRecordedDays(int channelNo, int year, int month) {
		// Logs in and fetches an id first if none is held, and returns null if that fails.
		if (retainPlaybackID() == false) return null;

		String urlString = String.format("play/recdatelist?id=%s&recyear=%s&recmonth=%s", _playbackID, year, month);
		String response = httpRequest(getIP(), getPort(), urlString, null);
		// Each reply line of the form key=y,m,d marks day d. Example: "...=Y,M,17" sets bit 17.
		// Lines of any other shape are skipped.
		String[] dataLines = response.split("\r\n");
		if (dataLines.length <= 0)
			return null;

		BitArrayBufferEx returnData = new BitArrayBufferEx(4); // 32 bits, one per day of the month
		for (String s : dataLines) {
			String[] dataParts = s.split("=");
			if (dataParts.length == 2) {
				String[] days = dataParts[1].split(",");
				if (days.length == 3) {
					int day = Integer.valueOf(days[2]);
					returnData.setBit(day, true);
				}
			}
		}

		return returnData;
	}

	public BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int day) {
		if (retainPlaybackID() == false) return null;

		// The bit index is hour*60+minute, so indexes 0 to 1439 cover one day.
		BitArrayBufferEx returnData = new BitArrayBufferEx(60 * 3); // 1 day 24hrs

		int ch = channelNo;
		String urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s", _playbackID, ch, 0, year, month, day);
		String response = httpRequest(getIP(), getPort(), urlString, null);
		// On the failure reply, the id is dropped so that the next call logs in again.
		if ("Http Request Failed." == response) {
			_playbackID = null;
			return null;
		}

		String retStart = getDataInKey(response, "start");
		// A reply without 'start' or 'total' returns null, not an empty map.
		if (retStart == null) return null;

		int totalRecord = 0;
		String retTotal = getDataInKey(response, "total");
		if (retTotal != null) totalRecord = Integer.valueOf(retTotal);
		else return null;

		for (int count = 0; ; ) {
			String key = String.format(Locale.US, "rectime%d", count);
			String retStr = getDataInKey(response, key);
			if (retStr != null) {
				String[] startAndEnd = retStr.split(";");
				if (startAndEnd.length == 2) {
					String startTime = startAndEnd[0];
					String endTime = startAndEnd[1];

					String[] thisStart = startTime.split(",");
					String[] thisEnd = endTime.split(",");

					if (thisStart.length == 6) {
						int thisStarth = Integer.valueOf(thisStart[3]);
						int thisStartm = Integer.valueOf(thisStart[4]);
						int thisEndh = Integer.valueOf(thisEnd[3]);
						int thisEndm = Integer.valueOf(thisEnd[4]);

						// Walks minute by minute from start to end inclusive. Example: 10:58 to
						// 11:01 sets bits 658, 659, 660 and 661. A range whose end hour is earlier
						// than its start hour sets nothing.
						for (int hourCounter = thisStarth, minCounter = thisStartm; hourCounter <= thisEndh; ) {
							if (hourCounter == thisEndh && minCounter > thisEndm) break;
							int min = hourCounter * 60 + minCounter;
							// Keeps hour 24 or later from indexing past the 1440 minute bits.
							if (min < 60 * 24) {
								returnData.setBit(min, true);
							}
							if (minCounter < 59) {
								minCounter++;
							} else {
								minCounter = 0;
								hourCounter++;
							}
						}

					}
				}
				count++; // 下一个资料
			} else {
				// the list comes in pages, so a missing entry below 'total' means the next page has to be requested
				if (count < totalRecord) {
					urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s", _playbackID, ch, count, year, month, day);
					response = httpRequest(getIP(), getPort(), urlString, null);
					// The new page is fetched from offset count. When it lacks 'start', the
					// minutes found so far are returned; otherwise the loop tries rectime with the
					// same count against it.
					retStr = getDataInKey(response, "start");
					if (retStr == null) return returnData; // 不再有后续资料
				} else {
					break;
				}
			}
		}
		return returnData;
	}

	@Override
	public void connect() {
		// Only one worker at a time: while _bIsPlaying is set, another connect is ignored, so
		// stopStream or disconnect must clear the flag first.
		if (_bIsPlaying) {
			LogEx.i(TAG, "Playback is playing.");
			return;
		}

		_bIsPlaying = true;
		_threadStreamSource = new Thread(this);
		_threadStreamSource.start();
	}

	@Override
	public void disconnect() {
		if (_threadStreamSource == null) {
			LogEx.i(TAG, "Playback _threadStreamSource is NULL.");
			return;
		}
		// Clearing the flag makes the worker leave its read loop at the next check; neither the
		// interrupt nor dropping the reference waits for it to finish.
		_bIsPlaying = false;
		_threadStreamSource.interrupt();
		_threadStreamSource = null;
	}

	public String doGetID() {
		String id = _playbackID;
		if (id != null) return id;

		String response = null;
		// Up to three logins, with a three-second pause after each one that does not reply "1".
		for (int nRetry = 0; nRetry < 3; nRetry++) {
			LogEx.i(TAG, String.format(Locale.US, "Playback %dth connecting...", nRetry + 1));
			response = httpRequest(getIP(), getPort(), "config/login", "login");
			if (response.compareTo("1") == 0) {
				break;
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// A "0" reply or the failure text means no session; otherwise the id comes from
		// play/getid, with the failure text turned into null.
		if ("0".equals(response) || response == "Http Request Failed.") return null;

		id = httpRequest(getIP(), getPort(), "play/getid", "id");
		if (id == "Http Request Failed.") id = null;
		return id;
	}

	private boolean retainPlaybackID() {
		boolean hasToCreateTimer = false;
		// Checked again under the lock, so concurrent callers fetch only one id; later callers see
		// it set and return true.
		synchronized (_playbackIDLocker) {
			if (_playbackID == null) {
				_playbackID = doGetID();
				if (_playbackID == null) {
					return false;
				} else {
					hasToCreateTimer = true;
				}
			}
		}

		if (hasToCreateTimer) {
			synchronized (_maintainPlayIDTimerLocker) {
				doGetID();
			}
		}

		return true;
	}

	public boolean sendPlaybackRequest() {
		LogEx.i(TAG, "Appro312L_Playback is starting...");
		BufferedWriter out;
		// Read state starts at the HTTP headers; the same ringBuff carries leftover bytes from one
		// state into the next.
		int tag = READ_TAG_HTTP_HEADERS;

		try {
			InetAddress serverAddr = InetAddress.getByName(getIP());
			SocketAddress socketAddress = new InetSocketAddress(serverAddr, getPort());
			// Any socket from an earlier call is closed before a new one is opened, and the
			// connect times out after 5000 ms.
			if (socket != null) {
				socket.close();
				socket = null;
			}
			socket = new Socket();
			socket.connect(socketAddress, 5000);
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

			String path = String.format("/play/mav/nvrprofilestream?id=%s&avdevid=%s&profile=%d", _playbackID, _playChannelsString, Core.getCoreInstance().getPlaybackProfile());
			String getLine = String.format("GET %s HTTP/1.1\r\n", path);
			out.write(new String(getLine.getBytes(), "UTF-8"));
			out.flush();
			String hostHeader = String.format("Host: %s\r\n",getIP());

			String authHeader = null;
			// Basic authorization is added only when both user and password are non-empty; NO_WRAP
			// keeps the Base64 text on one header line.
			if (!getUser().isEmpty() && !getPWD().isEmpty()) {
				authHeader = String.format(Locale.US, "%s:%s", getUser(), getPWD());
				authHeader = "Authorization: Basic " + Base64.encodeToString(authHeader.getBytes(), Base64.NO_WRAP) + "\r\n";
			}

			String header;
			if (authHeader != null) {
				header = String.format(Locale.US, "%s%s%s%s\r\n\r\n", hostHeader,
						"User-Agent: MyHttpClient 1.0\r\n",
						authHeader,
						"Connection: keep-alive\r\n");
			} else {
				header = String.format(Locale.US, "%s%s%s\r\n\r\n", hostHeader,
						"User-Agent: MyHttpClient 1.0\r\n",
						"Connection: keep-alive\r\n");
			}
			out.write(new String(header.getBytes(), "UTF-8"));
			out.flush();

			// The listener is told that playback started as soon as the request is written, before
			// the reply status is read.
			_listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start);

			socket.setReceiveBufferSize(4096);
			socket.setKeepAlive(true);
			int lengthOfImage = 0;
			int posOfSOI;
			byte[] value;
			int stmID;
			int lengthOfHeader;
			byte[] tmpHeaderData;

			// Holds bytes across reads until a whole header or frame is present; handled bytes are
			// removed by copying the rest back in.
			ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
			int size;
			byte[] buff = new byte[4096];

			InputStream input = socket.getInputStream();
			input.mark(4096);

			int currentPos;
			byte[] tmpData;
			ApproStreamVideoHeader videoHeader = new ApproStreamVideoHeader();
			ApproStreamAudioHeader audioHeader = new ApproStreamAudioHeader();

			// stream header ids: -218038272 = video frame, -117374976 = audio frame
			while (_bIsPlaying) {
				size = input.read(buff);
				if (size < 0) break; // the recorder closed the stream
				if (size <= 0) {
					try {
						LogEx.i(TAG, "Playback wait for more data.");
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				switch (tag) {
					case READ_TAG_HTTP_HEADERS:
						// Bytes are gathered until the header terminator appears; a header area
						// larger than MAX_FRAME_SIZE without it ends the stream with false.
						if (ringBuff.appendData(buff, size)) {
							int pos = ringBuff.findMatch(CRLF_CRLF_LIVE);
							if (pos != -1) {
								// pos moves past the four-byte terminator. What follows is already
								// frame data and stays in the buffer for the next state.
								pos += 4;
								tmpData = ringBuff.subdataWithRange(0, pos);
								String[] statusLine = getStatusLine(tmpData);
								// The status line's second field must contain 200; a null status
								// line is let through.
								if (statusLine != null && !statusLine[1].contains("200")) {
									ringBuff.clearData();
									LogEx.i(TAG, "Playback connection status is not 200 OK.");
									return false;
								}

								tmpData = ringBuff.subdataWithRange(pos, ringBuff.length());
								ringBuff.clearData();
								ringBuff.appendData(tmpData, tmpData.length);

								tag = READ_TAG_PAYLOAD_HEADER;
							} else if (ringBuff.length() > MAX_FRAME_SIZE) {
								ringBuff.clearData();
								LogEx.i(TAG, "Playback ringBuff.length() > MAX_FRAME_SIZE");
								return false;
							}
						}
						break;
					case READ_TAG_PAYLOAD_HEADER:
						if (ringBuff.appendData(buff, size)) {
							int remainLen = ringBuff.length();
							int dataType = 0;
							int channelID = 0;

							// Each frame starts with a 4-byte stream id and a 4-byte header
							// length, both little-endian; this loop handles as many complete
							// frames as the buffer holds.
							while (remainLen >= 8) {
								currentPos = 0;
								value = ringBuff.subdataWithRange(currentPos, currentPos + 4);
								// Example: the bytes 10 00 00 00 give 16.
								stmID = value[0] & 0xff | (value[1] & 0xff) << 8 | (value[2] & 0xff) << 16 | (value[3] & 0xff) << 24;
								currentPos += 4;

								value = ringBuff.subdataWithRange(currentPos, currentPos + 4);
								lengthOfHeader = value[0] & 0xff | (value[1] & 0xff) << 8 | (value[2] & 0xff) << 16 | (value[3] & 0xff) << 24;
								currentPos += 4;

								// A header length below the 8 bytes already read, or above
								// MAX_FRAME_SIZE, ends the stream with false.
								if (lengthOfHeader < 8 || lengthOfHeader > MAX_FRAME_SIZE) {
									LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", lengthOfHeader));
									return false;
								}
								// An incomplete header leaves the bytes in place and waits for the
								// next read in this same state.
								if (lengthOfHeader > remainLen)
									break;

								if (stmID == ApproStreamVideoHeader._STREAM_VIDEO) {
									//check video header length
									if (remainLen >= ApproStreamVideoHeader._VIDEO_HEADER_LENGTH)
										posOfSOI = lengthOfHeader;
									else
										break;
								} else if (stmID == ApproStreamAudioHeader._STREAM_AUDIO) {
									//check audio header length
									if (remainLen >= ApproStreamAudioHeader._AUDIO_HEADER_LENGTH)
										posOfSOI = lengthOfHeader;
									else
										break;
								} else {
									LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", stmID));
									return false;
								}
								// The header bytes run from offset 0 up to the header length,
								// prefix included; after setHeader, lDataLength gives the payload
								// length and sDevID the channel.
								tmpHeaderData = ringBuff.subdataWithRange(0, posOfSOI);

							
								currentPos = posOfSOI;
        								remainLen = ringBuff.length() - posOfSOI;
        								
        								if (stmID == ApproStreamVideoHeader._STREAM_VIDEO)
        									dataType = 0;
        								else if (stmID == ApproStreamAudioHeader._STREAM_AUDIO)
        									dataType = 1;
        								
        								if (dataType == 0)
        								{
        									videoHeader.setHeader(tmpHeaderData);
        									lengthOfImage = (int) videoHeader.lDataLength ;
        									channelID = videoHeader.sDevID;
        								}
        								else if (dataType == 1)
        								{
        									audioHeader.setHeader(tmpHeaderData);
        									lengthOfImage = (int) audioHeader.lDataLength ;
        									channelID = audioHeader.sDevID;
        								}
        								
        								// The payload must fit with its header inside
        								// MAX_FRAME_SIZE; a negative length also ends the stream.
        								if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - posOfSOI)
        								{
        									LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
        									return false;
        								}
        								
        								// A partial payload switches to READ_TAG_PAYLOAD and
        								// leaves the whole frame, header included, in the buffer
        								// so it is parsed again once more bytes arrive.
        								if (remainLen < lengthOfImage)
        								{
        									tag = READ_TAG_PAYLOAD;
        									break;
        								}
        								
        								//填資料
        								tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
        								currentPos += lengthOfImage;
        								if (tmpData != null)
        								{
        									// The payload and its header are passed on together;
        									// the last argument is true for audio.
        									OnReceiveData(tmpData, tmpHeaderData, dataType==1?true:false);
        									LogEx.i(TAG, String.format(Locale.US, "Playback OnReceiveData( %s ) - %d", dataType==0?"VIDEO":"AUDIO",channelID));
        								}

        								//刪掉剛抓出來的data
        								tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
        								ringBuff.clearData();
        								ringBuff.appendData(tmpData, tmpData.length);
        								remainLen = ringBuff.length() ;
        							
        							}
							}
						break;
					case READ_TAG_PAYLOAD:
						if (ringBuff.appendData(buff, size)) {
							int remainLen = ringBuff.length();
							int dataType = 0;
							int channelID = 0;

							// Parses again the frame left at the start of the buffer; with fewer
							// than 8 bytes, the state returns to header parsing.
							if (remainLen >= 8) {
								currentPos = 0;
								value = ringBuff.subdataWithRange(currentPos, currentPos + 4);
								stmID = value[0] & 0xff | (value[1] & 0xff) << 8 | (value[2] & 0xff) << 16 | (value[3] & 0xff) << 24;
								currentPos += 4;

								value = ringBuff.subdataWithRange(currentPos, currentPos + 4);
								lengthOfHeader = value[0] & 0xff | (value[1] & 0xff) << 8 | (value[2] & 0xff) << 16 | (value[3] & 0xff) << 24;
								currentPos += 4;

								if (lengthOfHeader < 8 || lengthOfHeader > MAX_FRAME_SIZE) {
									LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", lengthOfHeader));
									return false;
								}
								// These breaks leave the switch with the state unchanged, so the
								// next read tries again.
								if (lengthOfHeader > remainLen)
									break;

								if (stmID == ApproStreamVideoHeader._STREAM_VIDEO) {
									//check video header length
									if (remainLen >= ApproStreamVideoHeader._VIDEO_HEADER_LENGTH)
										posOfSOI = lengthOfHeader;
									else
										break;
								} else if (stmID == ApproStreamAudioHeader._STREAM_AUDIO) {
									//check audio header length
									if (remainLen >= ApproStreamAudioHeader._AUDIO_HEADER_LENGTH)
										posOfSOI = lengthOfHeader;
									else
										break;
								} else {
									LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", stmID));
									return false;
								}
								tmpHeaderData = ringBuff.subdataWithRange(0, posOfSOI);

							
								currentPos = posOfSOI;
        								remainLen = ringBuff.length() - posOfSOI;
        								
        								if (stmID == ApproStreamVideoHeader._STREAM_VIDEO)
        									dataType = 0;
        								else if (stmID == ApproStreamAudioHeader._STREAM_AUDIO)
        									dataType = 1;
        								
        								if (dataType == 0)
        								{
        									videoHeader.setHeader(tmpHeaderData);
        									lengthOfImage = (int) videoHeader.lDataLength ;
        									channelID = videoHeader.sDevID;
        								}
        								else if (dataType == 1)
        								{
        									audioHeader.setHeader(tmpHeaderData);
        									lengthOfImage = (int) audioHeader.lDataLength ;
        									channelID = audioHeader.sDevID;
        								}
        								
        								if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - posOfSOI)
        								{
        									LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
        									return false;
        								}
        								
        								if (remainLen < lengthOfImage)
        								{
        									tag = READ_TAG_PAYLOAD;
        									// continue skips to the next read in this same state
        									// until the payload is complete.
        									continue;
        								}
        								
        								//填資料
        								tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
        								currentPos += lengthOfImage;
        								if (tmpData != null)
        								{
        									OnReceiveData(tmpData, tmpHeaderData, dataType==1?true:false);
        									LogEx.i(TAG, String.format(Locale.US, "Playback OnReceiveData( %s ) - %d", dataType==0?"VIDEO":"AUDIO",channelID));
        								}

        								//刪掉剛抓出來的data
        								tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
        								ringBuff.clearData();
        								ringBuff.appendData(tmpData, tmpData.length);
        							
        							// Only one frame is delivered per read in this state; any
        							// further complete frames in the buffer are handled after the
        							// next read, in header state.
        							tag = READ_TAG_PAYLOAD_HEADER;
							} else {
								tag = READ_TAG_PAYLOAD_HEADER;
							}
						}
						break;
                }
            }
            // Reached when _bIsPlaying is cleared or the stream ends; run then closes the socket.
            return true;
        }
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			// Network errors return true like a normal end, so run still closes the socket; false
			// is returned only for rejected reply or frame data.
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return true;
		} finally {
			LogEx.i(TAG, "Appro312L_Playback is leaving...");
		}
	}

	@Override
	public void run() {
        try {
        	// Waits until any previous worker has released the permit; every return path after
        	// this point releases it.
        	available.acquire();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        	return;
        }

        // A new login and id are fetched only when none is held, since doGetID returns the cached
        // id.
        _playbackID = doGetID();
        if (_playbackID == null) {
        	available.release();
        	return;
        }        	

		String playCommand = doGetRecEffectiveDateTimeCommandForPlayback();
		if (playCommand == null) {
			available.release();
			return;
		}

		doSearchdataForPlay(playCommand);

		// Blocks for the whole playback.
		if (!sendPlaybackRequest()) {
			available.release();
			return;
		}
		
		if (socket != null)
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		LogEx.i(TAG, "Leaving Appro312L_PlaybackClient.");
        available.release();
    }
}
