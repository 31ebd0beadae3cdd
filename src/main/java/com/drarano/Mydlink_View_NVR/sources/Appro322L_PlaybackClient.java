/*
 * Plays recorded video for one channel from a network recorder over HTTP and reports which days
 * and minutes hold recordings. startStream stores the channel and time range, stops any earlier
 * session and starts a thread. That thread's run method logs in for a playback ID, checks that a
 * recording covers the start time and sends the search command. It then opens a raw socket and
 * parses the binary stream headers and frames into OnReceiveData. Control calls such as doPlay,
 * doPause, doSpeed and doGoto share _playbackID and do nothing until one exists, while
 * getRecordedDays and getRecordedMins fetch one on demand through retainPlaybackID.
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
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Runs as its own Runnable: connect hands this object to a new thread, so run and the stream
 * parser execute off the caller's thread, while the public control methods run on whichever thread
 * calls them.
 */
public class Appro322L_PlaybackClient extends StreamSource implements Runnable {
	static final public String TAG = "Appro312L_PlaybackClient";

	/**
	 * Holds sixteen comma-separated 0/1 flags with a 1 only at the selected channel; it is sent as
	 * avdevids in the search command and in the stream request.
	 */
	private String _playChannelsString = null;
	/**
	 * Start and end times are expected as "year/month/day hour:minute", split on a space, "/" and
	 * ":" by the date checks; startStream() without arguments does nothing until both are set.
	 */
	private String _playStartTime = null;
	private String _playEndTime = null;
	/**
	 * Channel number as plain text, sent as avdevid when listing recording times for playback.
	 */
	private String _playChannelString = null;
	
	/**
	 * Serialises fetching a playback ID in retainPlaybackID so concurrent calendar queries log in
	 * only once.
	 */
	private Object _playbackIDLocker = new Object();
	/**
	 * Guards cancelling and clearing _timer, and the second step of retainPlaybackID.
	 */
	private Object _maintainPlayIDTimerLocker = new Object();
	private int _channelNo;
	/**
	 * Stream thread started by connect; volatile because disconnect clears it from another thread.
	 */
	private volatile Thread _threadStreamSource;
	
	/**
	 * Static, so the cached mode is shared by every instance, and doSetRecordingModeAuto toggles
	 * from the last value any instance read.
	 */
	static private ApproClientDefines.ApproDeviceRecordingMode _mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;	// is set by doCheckRecordingMode

	@Override
	public void startStream(){
		if( _playStartTime==null || _playEndTime==null )
			return;
		startStream(_channelNo, _playStartTime , _playEndTime);
	}

    public void startStream(int channelNo, String start , String end){
    	// Stopping first clears _bIsPlaying, which connect() below needs to be false before it
    	// starts a new thread.
    	stopStream();
        _playStartTime = start;
        _playEndTime = end;
        _channelNo = channelNo;
        _playChannelString = "" + _channelNo;
        
		// Example: channel 2 gives "0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0"; a channel outside 0–15 gives
		// all zeros.
		_playChannelsString = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d", 
												_channelNo==0?1:0,
												_channelNo==1?1:0,
												_channelNo==2?1:0,
												_channelNo==3?1:0,
												_channelNo==4?1:0,
												_channelNo==5?1:0,
												_channelNo==6?1:0,
												_channelNo==7?1:0,
												_channelNo==8?1:0,
												_channelNo==9?1:0,
												_channelNo==10?1:0,
												_channelNo==11?1:0,
												_channelNo==12?1:0,
												_channelNo==13?1:0,
												_channelNo==14?1:0,
												_channelNo==15?1:0);
    	connect();
    }

    @Override
    public void stopStream(){
    	LogEx.i(TAG, "stopStream()");
    	if(_timer!=null){
    		_timer.cancel();
    		_timer = null;
    	}
    	// disconnect only clears the flag and interrupts; the read loop sees the flag after its
    	// current read returns.
    	disconnect();	//stops request-thread
    	
    	try {
			// Pauses 200 ms so the old stream thread can see the cleared flag before a caller such
			// as startStream starts the next one; the semaphore in run still keeps the two from
			// overlapping.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	
    }
	
    private volatile Semaphore available = new Semaphore(1, true);	// lets only one playback thread run at a time

	void invalidateGetPlayIDTimer() {
		
		// Same lock as the second step of retainPlaybackID, so the two never run at once.
		synchronized (_maintainPlayIDTimerLocker) {
			if( _timer!=null ){
				_timer.cancel();
				_timer = null;
			}
		}
	}
	
	public void doSetRecordingModeAuto() {
		// Toggles against the cached static _mode, which only doCheckRecordingMode updates;
		// setRecordingMode leaves it unchanged, so two toggles in a row send the same mode unless
		// doCheckRecordingMode runs in between.
		if( _mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off )
			setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Always);
		else
			setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Off);
	}
	
	public void setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode mode){
		String strCmd;

		// The mode's ordinal is the value sent, so the declaration order of the
		// ApproDeviceRecordingMode constants decides what the recorder receives.
		strCmd = String.format("config/manrecord?record=%d" , mode.ordinal());
		try {
			// get() waits for the request to finish, so this call blocks its caller; the reply is
			// discarded and failures only print a stack trace.
			new httpRequestAsync().execute(getIP(), String.valueOf(getPort()), strCmd).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	public String doPlay() {
		String urlString;
		String result = null;
		
		// Every control call needs the playback ID obtained in run or retainPlaybackID, and
		// returns null while none is held.
		if( _playbackID==null ){
			return null;
		}
		
		urlString = String.format("play/opplay?id=%s" , _playbackID);
		// Returns whatever httpRequest yields for the "status" key, which may be the
		// request-failure string rather than a status.
		result = this.httpRequest(getIP(), getPort(), urlString, "status");
		
		return result;
	}
	
	public String doGoto(int timeToJump) {
		String urlString;
		String result = null;
		
		if( _playbackID==null ){
			return null;
		}
		
		// timeToJump is sent as jumptime with mode=0; gotoTime checks the layout of the
		// "starttime" value that comes back.
		urlString = String.format("play/timeslider?id=%s&mode=0&jumptime=%dd", _playbackID, timeToJump);
		result = this.httpRequest(getIP(), getPort(), urlString, "starttime");
		
		return result;
	}

	public String doSpeed(String rate) {
		String urlString;
		String result = null;
		
		if( _playbackID==null ){
			return null;
		}
		
		urlString = String.format("play/speed?id=%s&speed=%s", _playbackID, rate);
		// playSpeed compares the "speed" value that comes back with the rate code it asked for.
		result = this.httpRequest(getIP(), getPort(), urlString, "speed");
		
		return result;
	}
	
	public String doPause() {
		String urlString;
		String result = null;
		
		if( _playbackID==null ){
			return null;
		}
		
		urlString = String.format("play/oppause?id=%s", _playbackID);
		result = this.httpRequest(getIP(), getPort(), urlString, "status");
		
		return result;
	}
	
	public String doStop() {
		String urlString;
		String result = null;
		
		if( _playbackID==null ){
			return null;
		}
		
		urlString = String.format("play/opstop?id=%s" , _playbackID);
		result = this.httpRequest(getIP(), getPort(), urlString, "status");
		
		return result;
	}
	
	/**
	 * Reads the current playback operation from the "playop" key.
	 */
	String doCheckPlayStatus() {
		String urlString;
		String result = null;
		
		if( _playbackID==null ){
			return null;
		}
		
		
		urlString = String.format("play/opstatus?id=%s" , _playbackID);
		result = this.httpRequest(getIP(), getPort(), urlString, "playop");
		
		return result;
	}
	
	public ApproClientDefines.ApproDeviceRecordingMode doCheckRecordingMode(int ch) {
		// The ch argument is not used; the query is not tied to a channel.
		String strCmd = String.format("config/manrecord");
        ApproClientDefines.ApproDeviceRecordingMode result = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
		String data = this.httpRequest(getIP(), getPort(), strCmd, "record");
		// Only a reply other than the failure string updates _mode. A non-numeric reply makes
		// Integer.valueOf throw NumberFormatException out of this method, and a number other than
		// 0 or 1 stores RM_Off.
		if( ! data.equals("Http Request Failed.")){
        	switch( Integer.valueOf(data) ){
        		case 0:
        			result = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
        			break;
        		case 1:
        			result = ApproClientDefines.ApproDeviceRecordingMode.RM_Always;
        			break;
        	}
        	_mode = result;
        	
		}
        
        return result;
	}

	boolean checkChannelFromChannelMap(String map, int ch) {
		
		// map is one lowercase hex digit read as a bit mask of channels 1–4, with bit 0 for
		// channel 1 up to bit 3 for channel 4. Example: "5" (0101) matches channels 1 and 3, and
		// "c" (1100) matches channels 3 and 4; "0", upper-case letters and anything else match
		// nothing.
		return map.equals("1") ? (ch==1):map.equals("2") ? (ch==2):
			map.equals("3") ? (ch==1 || ch==2):map.equals("4") ? (ch==3):
				map.equals("5") ? (ch==1 || ch==3):map.equals("6") ? (ch==2 || ch==3):
					map.equals("7") ? (ch==1 || ch==2 || ch==3):map.equals("8") ? (ch==4):
						map.equals("9") ? (ch==1 || ch==4):map.equals("a") ? (ch==2 || ch==4):
							map.equals("b") ? (ch==1 || ch==2 || ch==4):map.equals("c") ? (ch==3 || ch==4):
								map.equals("d") ? (ch==1 || ch==3 || ch==4):map.equals("e") ? (ch==2 || ch==3 || ch==4):
									map.equals("f") ? (ch==1 || ch==2 || ch==3 || ch==4):false;

	}


	public int playSpeed(int speed) {
		

		String speedrate = null;
		int requireSpeed = speed;
		// Speed values 1000 to 32000 map to the rate codes below; any other value leaves speedrate
		// null, which reaches the request as the text "null".
		switch( speed ){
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
		// When the reply differs from the requested code, it is translated back to a speed and
		// returned instead. Example: asking for 4000 sends "104", and a reply of "102" returns
		// 2000. A null or non-numeric reply throws NumberFormatException, caught below as speed 0,
		// and an unknown code also gives 0.
		if( retStatus==null || retStatus.equals(speedrate)==false){
			try{
				switch( Integer.valueOf(retStatus) ){
					case 1:
						speed = 1000;
						break;
					case 102:
						speed = 2000;
						break;
					case 104:
						speed = 4000;
						break;
					case 108:
						speed = 8000;
						break;
					case 116:
						speed = 16000;
						break;
					case 132:
						speed = 32000;
						break;
					default:
						speed = 0;
						break;
				}
			}catch( NumberFormatException ex ){
				speed = 0;
			}
			requireSpeed = speed;
		}

		return requireSpeed;
	}

	public boolean gotoTime(int timeToJump) {
		String retStatus = doGoto(timeToJump);
		if( retStatus==null )
			return false;
		

		String tokens[] = retStatus.split(",");
		// Success means the "starttime" reply has six comma-separated fields, the same layout the
		// record lists use for times.
		return tokens.length==6;
	}
	
	
	/**
	 * Returns true when some recording on _playChannelString covers the hour and minute of
	 * _playStartTime on its day; _playEndTime is not checked. It needs _playbackID and a start
	 * time in "y/m/d h:m" form, otherwise the split indexing or Integer.valueOf throws.
	 */
	private boolean doCheckDateTimeForPlayback() {
		String sId = _playbackID;
		int nStartY;
		int nStartM;
		int nStartD;
		int nStarth;
		int nStartm;
		boolean bPlayable = false;
		String urlString;
		String response;

		String date_tokens[];
		String time_tokens[];
        String tokens[] = _playStartTime.split(" ");
        date_tokens = tokens[0].split("/");
        time_tokens = tokens[1].split(":");

		// The first page of that day's record list starts at index 0; later pages are fetched
		// below.
		urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s",
				sId, 
				_playChannelString,
				0,
				date_tokens[0],
				date_tokens[1],
				date_tokens[2]);
		response = this.httpRequest(getIP(), getPort(), urlString, null);

        nStartY = Integer.valueOf(date_tokens[0]);
        nStartM = Integer.valueOf(date_tokens[1]);
        nStartD = Integer.valueOf(date_tokens[2]);
        nStarth = Integer.valueOf(time_tokens[0]);
        nStartm = Integer.valueOf(time_tokens[1]);

		int totalRecord = 0;
		String retTotal;

		retTotal = this.getDataInKey(response, "total");
		// A missing "total" leaves totalRecord at 0, so no further pages are requested.
		if (retTotal != null) {
			totalRecord = Integer.valueOf(retTotal);
		}
		
		int n = 0;
		while( true ){
			// Records come as keys rectime0, rectime1 and so on, each with a "start;end" value
			// whose sides hold six comma-separated fields, the first five read as year, month,
			// day, hour and minute.
			String key = String.format(Locale.US, "rectime%d", n);
			String retStr = this.getDataInKey(response, key);
			if( retStr != null){
				String[] startAndEnd = retStr.split(";");
				if( startAndEnd.length==2){
					String startTime = startAndEnd[0];
					String endTime = startAndEnd[1];
					String thisStart[] = startTime.split(",");
					String thisEnd[] = endTime.split(",");
					if( thisStart.length==6){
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
						// Each field is checked on its own against the record's bounds, then the
						// four cases below settle the hour and minute edges. Example: for a record
						// from 10:15 to 12:30, start 12:20 passes the third case (end hour, 20 ≤
						// 30). Start 11:00 passes the first (strictly between the hours), and
						// start 10:10 fails because 10 < 15.
						if( nStartY >= thisStartY &&
							nStartY <= thisEndY &&
							nStartM >= thisStartM &&
							nStartM <= thisEndM &&
							nStartD >= thisStartD &&
							nStartD <= thisEndD &&
							nStarth >= thisStarth &&
							nStarth <= thisEndh ){
							// start time lies within this record's range
							if( nStarth > thisStarth && nStarth < thisEndh ){
								bPlayable = true;
								break;
							}
							if( nStarth == thisStarth &&
								nStarth < thisEndh &&
								nStartm >= thisStartm ){
								bPlayable = true;
								break;
							}
							if( nStarth > thisStarth &&
								nStarth == thisEndh &&
								nStartm <= thisEndm){
								bPlayable = true;
								break;
							}
							// Covers a record that starts and ends within the same hour.
							if( nStarth == thisStarth &&
								nStarth == thisEndh &&
								nStartm >= thisStartm &&
								nStartm <= thisEndm){
								bPlayable = true;
								break;
							}
						}
					}
					
				}
			} else {
				// When rectimeN is missing from this page and N is below total, fetch the page
				// starting at N and retry the same key, since continue skips the n++ below; a page
				// without a "start" key ends the scan.
				if ( n < totalRecord ) {
					urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s",
							sId, 
							_playChannelString,
							n,
							date_tokens[0],
							date_tokens[1],
							date_tokens[2]);

					response = this.httpRequest(getIP(), getPort(), urlString, null);
					String retStart = this.getDataInKey(response, "start");
					if( retStart != null ){
						continue;
					}
				}
				break;	// no more <tt>Start</tt> key in data.
			}
			n++;
		}

		return bPlayable;
	}
	
	/**
	 * Builds the searchdata query only when doCheckDateTimeForPlayback finds a recording at the
	 * start time; otherwise it returns null, which makes run stop.
	 */
	public String doGetRecEffectiveDateTimeCommandForPlayback(){
    	boolean bDateOK;
        String result;
        
        bDateOK = doCheckDateTimeForPlayback();
        if( bDateOK ){
        	String date_tokens[];
        	String time_tokens[];
            String tokens[] = _playStartTime.split(" ");
            date_tokens = tokens[0].split("/");
            time_tokens = tokens[1].split(":");
            // Date and time pieces are copied as text, with seconds fixed at 0. Example: start
            // "2010/1/5 13:07" and end "2010/1/5 14:00" give recstarttime=2010,1,5,13,07,0 and
            // recendtime=2010,1,5,14,00,0.
            String startTime = String.format(Locale.US, "%s,%s,%s,%s,%s," + "0", date_tokens[0], date_tokens[1], date_tokens[2], time_tokens[0], time_tokens[1]);
            
            tokens = _playEndTime.split(" ");
            date_tokens = tokens[0].split("/");
            time_tokens = tokens[1].split(":");
            String endTime = String.format(Locale.US, "%s,%s,%s,%s,%s," + "0", date_tokens[0], date_tokens[1], date_tokens[2], time_tokens[0], time_tokens[1]);
            
            result = String.format("avdevids=%s&recstarttime=%s&recendtime=%s", 
					            	_playChannelsString, 
					            	startTime, 
					            	endTime);
            
            

        }else{
        	result = null;
        }
        
        return result;
	}
	
	public void doSearchdataForPlay(String playTimeCommand){
		String urlString;

		if( _playbackID==null ){
    		return;
    	}
		
		// Appends the command built by doGetRecEffectiveDateTimeCommandForPlayback after the ID;
		// the reply is not examined, so run goes on to stream whatever the search returned.
		urlString = String.format("play/searchdata?id=%s&%s" , _playbackID , playTimeCommand);
		this.httpRequest(getIP(), getPort(), urlString, null);
	}
	
	public BitArrayBufferEx getRecordedDays(int channelNo, int year, int month){
		String data;
		String urlString;
		String dataLines[];
		
		// Logs in and obtains a playback ID first if none is held yet.
		boolean bPreConnect = this.retainPlaybackID();
		if( ! bPreConnect )
			return null;
		
		BitArrayBufferEx returnData = null;
		
		urlString = String.format("play/recdatelist?id=%s&recyear=%s&recmonth=%s" , _playbackID, year, month);
		data = this.httpRequest(getIP(), getPort(), urlString, null);
		// channelNo is not part of this query; the reply is split into lines at CRLF.
		dataLines = data.split("\r\n");
		if( dataLines.length<=0)
			return null;
		//http response data like below:
		//					0=1000
		//					1=101
		//					2=102
		//					3=10
		//					4=3
		//					5=2010,1,2
		//					6=2010,1,4
		//					7=2010,1,5
		//					8=2010,1,6
		returnData = new BitArrayBufferEx(4);
		// Only lines of the form key=year,month,day count, and the day number sets its bit:
		// "5=2010,1,2" marks day 2, while lines like "0=1000" are skipped. A non-numeric day
		// throws NumberFormatException.
		for(String aLine:dataLines){
			String[] dataParts = aLine.split("=");
			if( dataParts.length==2){
				String [] days = dataParts[1].split(",");
				if( days.length==3){
					returnData.setBit(Integer.valueOf(days[2]) , true);
				}
			}
		}
	        
		return returnData;
	}
	
	public BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int day){
		if( ! this.retainPlaybackID() )
			return null;

		BitArrayBufferEx returnData = null;
		
		// Holds one bit per minute of the day, indexed hour*60+minute.
		returnData = new BitArrayBufferEx(180);
		
		int ch = channelNo;
		String urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s",
				this._playbackID, 
				ch,
				0,
				year,
				month,
				day);
		String response = this.httpRequest(getIP(), getPort(), urlString, null);
		
		// On the request-failure string the cached ID is cleared, so the next call logs in again
		// and fetches a new one.
		if( "Http Request Failed." == response ){
			_playbackID = null;
			return null;
		}
		
		// A reply without "start" or "total" is treated as having no list and returns null rather
		// than an empty map.
		String retStart = this.getDataInKey(response, "start");
		if( retStart == null){
			return null;
		}
		int totalRecord = 0;
		String retTotal;

		retTotal = this.getDataInKey(response, "total");
		if (retTotal == null) {
			return null;
		}
		totalRecord = Integer.valueOf(retTotal);
		
		int n = 0;
		while( true ){
			String key = String.format(Locale.US, "rectime%d", n);

			String retStr = this.getDataInKey(response, key);
			if( retStr != null){
				String[] startAndEnd = retStr.split(";");
				if( startAndEnd.length==2){
					String startTime = startAndEnd[0];
					String endTime = startAndEnd[1];
					String thisStart[] = startTime.split(",");
					String thisEnd[] = endTime.split(",");
					if( thisStart.length==6){
						int thisStarth = Integer.valueOf(thisStart[3]);
						int thisStartm = Integer.valueOf(thisStart[4]);

						int thisEndh = Integer.valueOf(thisEnd[3]);
						int thisEndm = Integer.valueOf(thisEnd[4]);
						
						// Walks minute by minute from the record's start to its end inclusive,
						// ignoring the date fields. Example: 10:58 to 11:01 sets bits 658, 659,
						// 660 and 661. A record whose end hour is before its start hour sets
						// nothing, and bits at 1440 or above are skipped.
						int hourCounter = thisStarth, minCounter = thisStartm;
						while( hourCounter <= thisEndh){

							if( hourCounter == thisEndh ){
								if( minCounter > thisEndm )
									break;
								int min = hourCounter * 60 + minCounter;
								if( min < 1440 )
									returnData.setBit(min, true);
							}else{

								int min = hourCounter * 60 + minCounter;
								if( min < 1440 )
									returnData.setBit(min, true);

							}
							if( minCounter >= 59 ){
								hourCounter++;
								minCounter = 0;
							}else
								minCounter++;
						}
					}
					
				}
			} else {
				// Paging works as in doCheckDateTimeForPlayback: fetch from index n and retry the
				// same key.
				if ( n < totalRecord ) {
					urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s",
							_playbackID, 
							ch,
							n,
							year,
							month,
							day);

					response = this.httpRequest(getIP(), getPort(), urlString, null);
					retStart = this.getDataInKey(response, "start");
					if( retStart != null ){
						continue;
					}
				}
				break;	// no more <tt>Start</tt> key in data.
			}
			n++;
		}
	        
		return returnData;
	}

    @Override
    public void connect() {
		// Refuses a second start while a stream thread is flagged as running.
		if( _bIsPlaying ){
			LogEx.i( TAG , "Playback is playing.");
			return;
		}

		// The flag is set before the thread starts, so the read loop in sendPlaybackRequest sees
		// it true on entry.
		_bIsPlaying = true;
		_threadStreamSource = new Thread(this);
		_threadStreamSource.start();
    }

    @Override
    public void disconnect() {

		// With no thread the method returns early and leaves _bIsPlaying unchanged.
		if( _threadStreamSource==null ){
			LogEx.i( TAG , "Playback _threadStreamSource is NULL.");
			return;
		}
		_bIsPlaying = false;	//stops sendplaybackrequest while-loop
		_threadStreamSource.interrupt();
		_threadStreamSource = null;


    }
	
	/**
	 * _bIsPlaying and _playbackID are written and read from both the stream thread and callers'
	 * threads, hence volatile.
	 */
	private volatile boolean _bIsPlaying = false;
	private volatile String _playbackID = null;

	/**
	 * Socket of the current stream; sendPlaybackRequest closes any earlier one before opening a
	 * new one, and run closes it on a normal exit.
	 */
	private volatile Socket socket = null;
	/**
	 * _timer is only cancelled and cleared in this class.
	 */
	private volatile Timer _timer = null;
	
	public String doGetID(){
		String status;
		int nRetry = 0;
		String loginStatus = null;
		
		// A held ID is returned as is, with no check that the recorder still accepts it.
		if( _playbackID != null )
		{
			status = _playbackID;
			return status;
		}

		// Makes up to three logins, waiting 3 s after each one that does not return "1", so three
		// failures take about 9 s of waiting.
		while (nRetry++ < 3) {
			LogEx.i( TAG , String.format(Locale.US, "Playback %dth connecting...", nRetry));
			loginStatus = this.httpRequest(getIP(), getPort(), "config/login", "login");
			if( loginStatus.compareTo("1") == 0 )
				break;
			
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A reply of "0" or the failure string ends here; any other reply still goes on to request
		// an ID.
		if( "0".equals(loginStatus) || loginStatus == "Http Request Failed." )
			return null;


		
		// The "id" value from play/getid becomes the playback ID used by every later play/
		// request.
		status = this.httpRequest(getIP(), getPort(), "play/getid", "id");
		if( status == "Http Request Failed." ){
			status = null;
		}
		
		return status;
	}
	
	/**
	 * Returns true when an ID was already held or has just been obtained; the fetch runs under
	 * _playbackIDLocker so concurrent callers log in once.
	 */
	private boolean retainPlaybackID(){
		boolean hasToCreateTimer = false;
		
		synchronized (_playbackIDLocker) {
			if( _playbackID == null ){
				_playbackID = doGetID();
				if( _playbackID == null ){
					return false;
				}
				hasToCreateTimer = true;
			}
		}
		
		if( hasToCreateTimer ){
			synchronized (_maintainPlayIDTimerLocker) {
				doGetID();
			}
		}
		
		return true;
	}

	/**
	 * Returns false only for problems found while parsing: a non-200 status, an oversize header
	 * area, an unknown stream type or bad lengths. Name-lookup failures, I/O errors and a normal
	 * end of stream return true, and run uses the difference to decide whether it closes the
	 * socket.
	 */
	public boolean sendPlaybackRequest()
    {


        LogEx.i( TAG , "Appro312L_Playback is starting...");
        try {
            InetSocketAddress sc_add = null;
            try {
                InetAddress serverAddr = InetAddress.getByName(getIP());

                sc_add = new InetSocketAddress(serverAddr, getPort());
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return true;
            }

            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                socket = new Socket();
                // The connect attempt times out after 5 s.
                socket.connect(sc_add, 5000);

                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                
                // The path carries the playback ID, the sixteen channel flags and the playback
                // profile from Core.
                String path = String.format("/play/mav/nvrprofilestream?id=%s&avdevid=%s&profile=%d",
                                            _playbackID,
                                            _playChannelsString,
                                            Core.getCoreInstance().getPlaybackProfile());

                String getLine = String.format("GET %s HTTP/1.1\r\n", path);
                out.write(new String(getLine.getBytes(), "UTF-8"));
                out.flush();

                String hostHeader = String.format("Host: %s\r\n", getIP());
                String authHeader = null;

                // Basic authorization is added only when both user and password are non-empty;
                // NO_WRAP keeps the Base64 text on one header line.
                if (!getUser().isEmpty() && !getPWD().isEmpty()) {
                    String authString = String.format(Locale.US, "%s:%s", getUser(), getPWD());
                    authHeader = "Authorization: Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP) + "\r\n";
                }
                String allHeaders;
                if (authHeader != null) {
                    allHeaders = String.format(Locale.US, "%s%s%s%s\r\n\r\n", hostHeader,
                                                                                "User-Agent: MyHttpClient 1.0\r\n",
                                                                                authHeader,
                                                                                "Connection: keep-alive\r\n"
                    );
                } else {
                    allHeaders = String.format(Locale.US, "%s%s%s\r\n\r\n", hostHeader,
                                                                            "User-Agent: MyHttpClient 1.0\r\n",
                                                                            "Connection: keep-alive\r\n"
                    );
                }
                out.write(new String(allHeaders.getBytes(), "UTF-8"));
                out.flush();
                // The listener is told playback started once the request is written, before any
                // reply is read.
                _listener.mediaPlayRequestStatus(-1,
                                                 null,
                                                 null,
                                                 ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start);

                socket.setReceiveBufferSize(4096);
                socket.setKeepAlive(true);

                int state = 0;
                // Buffers received bytes; the parser keeps unconsumed bytes at the front by
                // copying the tail, clearing the buffer and re-appending the tail.
                ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
                byte buff[] = new byte[4096];
                InputStream input = socket.getInputStream();
                input.mark(4096);
                int size;
                // CONN_ESTABLISHED waits for the HTTP header, HEADER parses stream headers and
                // complete frames, and DATA waits for the rest of a frame whose header has
                // arrived.
                final int CONN_ESTABLISHED = 0;
                final int HEADER = 1;
                final int DATA = 2;

                // ids at the start of a video / audio stream header
                final int VIDEO_HEADER_ID = ApproStreamVideoHeader._STREAM_VIDEO;
                final int AUDIO_HEADER_ID = ApproStreamAudioHeader._STREAM_AUDIO;

                // for reveiced stream data
                ApproStreamVideoHeader videoHeader = new ApproStreamVideoHeader();
                ApproStreamAudioHeader audioHeader = new ApproStreamAudioHeader();

                // The flag is checked once per read, so a stop request takes effect after the
                // current read returns.
                while (_bIsPlaying) {
                    size = input.read(buff);
                    if( size < 0 )
                        break;  // the recorder closed the stream
                    // Only a zero-byte read reaches here, since end of stream already broke out
                    // above.
                    if( size <= 0 ){
                        try {
                            LogEx.i( TAG , "Playback wait for more data.");
                            Thread.sleep( 100 );
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        switch (state) {
                            case CONN_ESTABLISHED:
                                if (ringBuff.appendData(buff, size)) {
                                    // Looks for the blank line that ends the HTTP response header.
                                    int pos = ringBuff.findMatch(CRLF_CRLF_LIVE);
                                    if (pos != -1) {
                                        // header received.
                                        pos += 4;// length of CRLF CRLF
                                        byte [] headersData = ringBuff.subdataWithRange(0, pos);

                                        String[] status = getStatusLine(headersData);
                                        // Any status whose second element lacks "200" ends the
                                        // stream with false; a null status passes.
                                        if (status != null && status[1].contains("200") == false) {
                                            // status error
                                            ringBuff.clearData();
                                            LogEx.i( TAG , "Playback connection status is not 200 OK.");
                                            return false;
                                        }


                                        // Bytes after the header are already stream data and are
                                        // kept for the HEADER state.
                                        byte[] tmpData = ringBuff.subdataWithRange(pos, ringBuff.length());
                                        ringBuff.clearData();
                                        ringBuff.appendData(tmpData, tmpData.length);

                                        state = HEADER;
                                    } else if (ringBuff.length() > MAX_FRAME_SIZE) {
                                        ringBuff.clearData();
                                        LogEx.i( TAG , "Playback ringBuff.length() > MAX_FRAME_SIZE");
                                        return false;
                                    }
                                }
                                break;
                            case HEADER:
                                // wait for stream header
                                if (ringBuff.appendData(buff, size)) {
                                    while (true) {
                                        int currentSize = ringBuff.length();
                                        if (currentSize < 8)
                                            break;  // wait more data
                                        byte[] value = ringBuff.subdataWithRange(0, 4);
                                        // Bytes 0–3 are the header ID and bytes 4–7 the header
                                        // length, both little-endian 32-bit. Example: bytes 28 00
                                        // 00 00 give 40.
                                        int hdrID = (value[0] & 0xff) | ((value[1] & 0xff) << 8) | ((value[2] & 0xff) << 16) | ((value[3] & 0xff) << 24);
                                        value = ringBuff.subdataWithRange(4, 8);
                                        int hdrLen = (value[0] & 0xff) | ((value[1] & 0xff) << 8) | ((value[2] & 0xff) << 16) | ((value[3] & 0xff) << 24);

                                        // Each known ID must have its fixed header length buffered
                                        // before the header is parsed.
                                        if (hdrID == VIDEO_HEADER_ID) {
                                            if (currentSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH)
                                                break;  // wait more data
                                        } else if (hdrID == AUDIO_HEADER_ID) {
                                            if (currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH)
                                                break;  // wait more data
                                        } else {
                                            LogEx.i( TAG , String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                                            return false;
                                        }
                                        // hdrLen must cover at least the eight bytes just read and
                                        // fit in one frame buffer.
                                        if (hdrLen < 8 || hdrLen > MAX_FRAME_SIZE) {
                                            LogEx.i( TAG , String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                                            return false;
                                        }
                                        if (currentSize < hdrLen)
                                            break;  // wait more data
                                        byte[] tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);

                                        // frame data starts right after the header.
                                        int posOfSOI = hdrLen;
                                        int currentPos = posOfSOI;
                                        int remainLen = ringBuff.length() - posOfSOI;
                                        int lengthOfImage = 0;
                                        int dataType = 0;
                                        int channelID = 0;

                                        if (hdrID == VIDEO_HEADER_ID) {
                                            videoHeader.setHeader(tmpHeaderData);
                                            lengthOfImage = (int) videoHeader.lDataLength;
                                            dataType = 0;
                                            channelID = videoHeader.sDevID;
                                        } else if (hdrID == AUDIO_HEADER_ID) {
                                            audioHeader.setHeader(tmpHeaderData);
                                            lengthOfImage = (int) audioHeader.lDataLength;
                                            dataType = 1;
                                            channelID = audioHeader.sDevID;
                                        }

                                        // Header plus payload must fit in MAX_FRAME_SIZE, which
                                        // also bounds the buffer.
                                        if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen) {
                                            LogEx.i( TAG , String.format(Locale.US, "Playback received invalid frame length:%d", lengthOfImage));
                                            return false;
                                        }

                                        // Example: hdrLen 40, a payload of 1000 and 900 bytes
                                        // buffered leave remainLen 860, so parsing waits in DATA;
                                        // this break leaves the while loop.
                                        if (remainLen < lengthOfImage) {
                                            // wait for more frame data
                                            state = DATA;
                                            break;
                                        } else {

                                            // count data byte number for Video Frame
                                            byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
                                            currentPos += lengthOfImage;

                                            // after getFrame, ringBuff holds next header.
                                            if (tmpData != null) {
                                                // Hands the payload with its raw header to the base
                                                // class; the third argument marks audio.
                                                OnReceiveData(tmpData, tmpHeaderData, dataType == 1);
                                                LogEx.i( TAG , String.format(Locale.US, "Playback OnReceiveData( %s ) - %d", dataType == 0 ? "VIDEO" : "AUDIO", channelID) );
                                            }

                                            // throw-away-used-data
                                            tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
                                            ringBuff.clearData();
                                            ringBuff.appendData(tmpData, tmpData.length);

                                            // The loop goes on to parse any further complete
                                            // frames already buffered.
                                            currentSize = ringBuff.length();
                                        }
                                    }
                                }
                                break;
                            // Re-parses the header from the front of the buffer each time, because
                            // nothing from the HEADER pass is kept.
                            case DATA:
                                if (ringBuff.appendData(buff, size)) {
                                    // try to get frame data
                                    int currentSize = ringBuff.length();
                                    // With fewer than eight bytes there is no header yet, so
                                    // control returns to HEADER for the next read.
                                    if (currentSize < 8) {
                                        state = HEADER;
                                        break;
                                    }
                                    byte[] value = ringBuff.subdataWithRange(0, 4);
                                    int hdrID = (value[0] & 0xff) | ((value[1] & 0xff) << 8) | ((value[2] & 0xff) << 16) | ((value[3] & 0xff) << 24);
                                    value = ringBuff.subdataWithRange(4, 8);
                                    int hdrLen = (value[0] & 0xff) | ((value[1] & 0xff) << 8) | ((value[2] & 0xff) << 16) | ((value[3] & 0xff) << 24);

                                    if (hdrID == VIDEO_HEADER_ID) {
                                        if (currentSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH)
                                            break;  // wait more data
                                    } else if (hdrID == AUDIO_HEADER_ID) {
                                        if (currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH)
                                            break;  // wait more data
                                    } else {
                                        LogEx.i( TAG , String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                                        return false;
                                    }

                                    if (hdrLen < 8 || hdrLen > MAX_FRAME_SIZE) {
                                        LogEx.i( TAG , String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                                        return false;
                                    }
                                    if (currentSize < hdrLen)
                                        break;  // wait more data

                                    byte[] tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);
                                    // frame data starts right after the header.
                                    int posOfSOI = hdrLen;
                                    int currentPos = posOfSOI;
                                    int remainLen = ringBuff.length() - posOfSOI;
                                    int lengthOfImage = 0;
                                    int dataType = 0;
                                    int channelID = 0;

                                    if (hdrID == VIDEO_HEADER_ID) {
                                        videoHeader.setHeader(tmpHeaderData);
                                        lengthOfImage = (int) videoHeader.lDataLength;
                                        dataType = 0;
                                        channelID = videoHeader.sDevID;
                                    } else if (hdrID == AUDIO_HEADER_ID) {
                                        audioHeader.setHeader(tmpHeaderData);
                                        lengthOfImage = (int) audioHeader.lDataLength;
                                        dataType = 1;
                                        channelID = audioHeader.sDevID;
                                    }

                                    if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen) {
                                        LogEx.i( TAG , String.format(Locale.US, "Playback received invalid frame length:%d", lengthOfImage));
                                        return false;
                                    }

                                    if (remainLen < lengthOfImage) {
                                        // wait for more frame data
                                        state = DATA;
                                        break;
                                    } else {

                                        // count data byte number for Video Frame
                                        byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos + lengthOfImage);
                                        currentPos += lengthOfImage;

                                        // after getFrame, ringBuff holds next header.
                                        if (tmpData != null) {
                                            OnReceiveData(tmpData, tmpHeaderData, dataType == 1);
                                            LogEx.i( TAG , String.format(Locale.US, "Playback OnReceiveData( %s ) - %d", dataType == 0 ? "VIDEO" : "AUDIO", channelID) );
                                        }

                                        // throw-away-used-data
                                        tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
                                        ringBuff.clearData();
                                        ringBuff.appendData(tmpData, tmpData.length);

                                        // Only one frame is taken here; any further complete
                                        // frames in the buffer are handled by the HEADER loop
                                        // after the next read.
                                        state = HEADER;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            LogEx.i( TAG , "Appro312L_Playback is leaving...");
        }
		return true;
	}

	@Override
	public void run() {
		// The fair single permit makes each new stream thread wait until the previous run has
		// released it; every exit below releases it.
		try {
			available.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}

		// The ID comes first because the record check, the search and the stream request all send
		// it.
		_playbackID = doGetID();
    	if( _playbackID == null ){
    		available.release();
    		return;
    	}
        
        String playCommand = doGetRecEffectiveDateTimeCommandForPlayback();
    	if( playCommand == null ){
    		available.release();
    		return;
    	}
        
        doSearchdataForPlay(playCommand);
    	
		// A false result returns before the socket close below.
		if( sendPlaybackRequest() == false ){
    		available.release();
			return;
		}
		
		// Clean up and close socket...
        if( socket != null )
        {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
		LogEx.i( TAG , "Leaving Appro312L_PlaybackClient.");
		available.release();
	}
    
}
