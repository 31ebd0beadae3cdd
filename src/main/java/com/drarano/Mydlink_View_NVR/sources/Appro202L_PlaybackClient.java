/*
 * Plays back recorded video from a recording device over HTTP. A start call stores the channel and
 * time window, and connect spawns a worker thread. The worker's run logs in for a playback id,
 * checks the start time against the recorded periods and submits the search window. It then opens
 * a raw socket request and parses the binary frame stream, handing each audio or video payload to
 * OnReceiveData. The same id serves short HTTP control calls and the calendar queries that build
 * bitmaps of recorded days and minutes. A one-permit semaphore lets only one worker talk to the
 * device at a time.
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
 * One instance drives one playback session at a time. The worker thread and callers on other
 * threads share _playbackID, _bIsPlaying, socket and _threadStreamSource, which is why those
 * fields are volatile.
 */
public class Appro202L_PlaybackClient extends StreamSource implements Runnable {
    public static final String TAG = "Appro202L_PlaybackClient";

    // Playback variable
    private static ApproClientDefines.ApproDeviceRecordingMode _mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
    /**
     * Zero-based index used by startStream. It becomes both the avdevid text in _playChannelString
     * and the flag position in _playChannelsString.
     */
    private int _channelNo;
    private String _playStartTime = null;
    private String _playEndTime = null;
    private String _playChannelString = null;
    /**
     * Holds four comma-separated flags, one per channel index 0 to 3, with 1 at the selected
     * index. Channel 2 gives "0,0,1,0". An index outside 0..3 gives "0,0,0,0".
     */
    private String _playChannelsString = null;
    /**
     * Guards the check-then-fetch of _playbackID in retainPlaybackID, so concurrent callers log in
     * only once.
     */
    private Object _playbackIDLocker = new Object();
    private Object _maintainPlayIDTimerLocker = new Object();
    /**
     * A fair single permit. run acquires it before any device traffic and releases it on each
     * return path after the acquire. A new worker therefore waits until the previous one has
     * closed its socket.
     */
    private volatile Semaphore available = new Semaphore(1,true);
    private volatile Thread _threadStreamSource;

    /**
     * Set by connect and cleared by disconnect. The stream read loop checks it before every read.
     */
    private volatile boolean _bIsPlaying = false;
    /**
     * Session id from play/getid. null means no session, and every control call then returns null
     * without sending anything.
     */
    private volatile String _playbackID  = null;
    private volatile Socket socket = null;
    private volatile Timer _timer = null;

   @Override
    public void startStream() {
       // Restarts with the last stored window. It does nothing until the three-argument form has
       // run once, because both times start out null.
       if (_playStartTime!=null && _playEndTime!=null)
            startStream( _channelNo, _playStartTime,  _playEndTime);
    }

    public void startStream(int channelNo, String playStartTime, String playEndTime) {

        // Tears the old session down first: this clears the id and signals the old worker before
        // the fields that worker reads are overwritten.
        stopStream();

        _playStartTime = playStartTime;
        _playEndTime = playEndTime;
        _channelNo = channelNo;
        _playChannelString = ""+_channelNo;
        // Example: channelNo 1 gives "0,1,0,0". This string is sent as avdevids in the search
        // window and in the stream request.
        _playChannelsString = String.format(Locale.US, "%d,%d,%d,%d", (_channelNo==0?1:0), (_channelNo==1?1:0), (_channelNo==2?1:0), (_channelNo==3?1:0));
        // connect starts a worker only if _bIsPlaying is false, which stopStream has just ensured
        // whenever a worker existed.
        connect();
    }

    @Override
    public void stopStream() {
        // Cleared before disconnecting, so control calls made from now on return null instead of
        // using the dying session's id.
        _playbackID =null;

        LogEx.i(TAG, "stopStream()");

        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }

        disconnect();
        try {
            // The pause gives the signalled worker time to notice. The semaphore in run, not this
            // delay, is what keeps two workers from talking to the device together.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same lock used in retainPlaybackID, so cancelling cannot interleave with that
     * block.
     */
    void invalidateGetPlayIDTimer() {
        synchronized (_maintainPlayIDTimerLocker) {
            if (_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        }
    }

    //////////////////Recording/////////////////////////////
    public void doSetRecordingModeAuto() {
        // Toggles based on the cached static _mode, not on a fresh device query. Calling
        // doCheckRecordingMode first brings the cache in line with the device.
        if (_mode == ApproClientDefines.ApproDeviceRecordingMode.RM_Off) {
            setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Always);
        }
        else {
            setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode.RM_Off);
        }
    }
    public void	setRecordingMode(ApproClientDefines.ApproDeviceRecordingMode mode) {
        // The device receives the enum's ordinal, so the constant order must match the values read
        // back in doCheckRecordingMode (0 off, 1 always).
        String strCmd  = String.format("config/manrecord?record=%d",mode.ordinal());
        try {
            // Runs the request on an async task and blocks on get, so the calling thread waits for
            // the reply. Failures are only printed.
            new httpRequestAsync().execute(getIP(), String.valueOf(getPort()), strCmd).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // The cached mode is updated whether or not the request succeeded.
        _mode = mode;
    }

    /**
     * This and the following control calls each return the value of one named key from the reply,
     * or null when no id is held. httpRequest returns the text "Http Request Failed." when the
     * request fails, as the checks elsewhere show.
     */
    public String doPlay() {
        if(_playbackID == null) return null;
        String strCmd = String.format("play/opplay?id=%s", _playbackID);
        return httpRequest(getIP(),getPort(), strCmd, "status");
    }
    public String doGoto(int timeToJump) {

        if(_playbackID == null) return null;
        // gotoTime treats a starttime value of exactly "1" as success.
        String strCmd = String.format("play/timeslider?id=%s&mode=0&jumptime=%dd", _playbackID, timeToJump);
        return httpRequest(getIP(),getPort(),strCmd, "starttime");
    }
    public String doSpeed(String rate) {
        if(_playbackID == null) return null;
        String strCmd = String.format("play/speed?id=%s&speed=%s", _playbackID, rate);
        return httpRequest(getIP(),getPort(), strCmd, "speed");
    }
    public String doPause() {
        if(_playbackID == null) return null;
        String strCmd = String.format("play/oppause?id=%s", _playbackID);
        return httpRequest(getIP(),getPort(),strCmd, "status");
    }
    public String doStop() {
        if(_playbackID == null) return null;

        String strCmd = String.format("play/opstop?id=%s", _playbackID);
        return httpRequest(getIP(),getPort(), strCmd, "status");
    }

    String doCheckPlayStatus() {
        if(_playbackID == null) return null;
        // Returns the playop value of the status reply. Package-private, used alongside the public
        // controls.
        String strCmd = String.format("play/opstatus?id=%s", _playbackID);
        return httpRequest(getIP(),getPort(), strCmd, "playop");
    }

    public ApproClientDefines.ApproDeviceRecordingMode doCheckRecordingMode(int ch) {
        String strCmd = String.format("config/manrecord");
        String retMode = httpRequest(getIP(),getPort(), strCmd, "record");
        ApproClientDefines.ApproDeviceRecordingMode mode = ApproClientDefines.ApproDeviceRecordingMode.RM_Off;
        // A non-numeric reply makes Integer.valueOf throw NumberFormatException. A number other
        // than 0 or 1 leaves RM_Off, which is then cached.
        if (!retMode.equals("Http Request Failed.")) {
            switch (Integer.valueOf(retMode)) {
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

    boolean checkChannelFromChannelMap(String channelMap, int ch) {

        // channelMap is one hex digit used as a bitmask of 1-based channels: bit 0 is ch 1, bit 1
        // is ch 2, and so on. For example, "b" = 1011 gives channels 1, 2 and 4. Digits not
        // listed, including "0" and uppercase letters, yield false.
        return (channelMap.equals("1") ? (ch==1) ? true : false
                : (channelMap.equals("2") ? (ch==2) ? true : false
                : (channelMap.equals("3") ? (ch==1 || ch==2) ? true : false
                : (channelMap.equals("4") ? (ch==3) ? true : false
                : (channelMap.equals("5") ? (ch==1 || ch==3) ? true : false
                : (channelMap.equals("6") ? (ch==2 || ch==3) ? true : false
                : (channelMap.equals("7") ? (ch==1 || ch==2 || ch==3) ? true : false
                : (channelMap.equals("8") ? (ch==4) ? true : false
                : (channelMap.equals("9") ?(ch==1 || ch==4) ? true : false
                : (channelMap.equals("a") ? (ch==2 || ch==4) ? true : false
                : (channelMap.equals("b") ? (ch==1 || ch==2 || ch==4) ? true : false
                : (channelMap.equals("c") ? (ch==3 || ch==4) ? true : false
                : (channelMap.equals("d") ? (ch==1 || ch==3 || ch==4) ? true : false
                : (channelMap.equals("e") ? (ch==2 || ch==3 || ch==4) ? true : false
                : (channelMap.equals("f") ? (ch==1 || ch==2 || ch==3 || ch==4) ? true : false
                : false)))))))))))))));

    }

    /**
     * Takes the speed in thousandths, where 1000 is normal. It sends the device code: "1" for
     * normal and 100 plus the multiplier otherwise, so 4000 sends "104". A value not in the table
     * leaves speedrate null.
     */
    public int playSpeed(int speed) {

        String speedrate = null;
        String retStatus;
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
            default:
                break;
        }

        // The reply's speed key is the code the device actually applied.
        retStatus = doSpeed(speedrate);

        // Returns the requested speed when the device echoes the same code. Otherwise it returns
        // the speed for the code it reports, or 0 if that code is unknown or not a number, or
        // when no playback id is held.
        if (retStatus == null || !retStatus.equals(speedrate)) {

            int n=0;

            try{
                // Example: the device answers "108" to a request for "116", so 8000 is returned. A
                // null reply makes Integer.valueOf throw NumberFormatException, which yields 0.
                n = Integer.valueOf(retStatus);
                switch (n) {
                    case 1:
                        n = 1000;
                        break;
                    case 102:
                        n = 2000;
                        break;
                    case 104:
                        n = 4000;
                        break;
                    case 108:
                        n = 8000;
                        break;
                    case 116:
                        n = 16000;
                        break;
                    case 132:
                        n = 32000;
                        break;
                    default:
                        n = 0;
                        break;
                }

            }catch(NumberFormatException e){
                n=0;
            }

            requireSpeed = n;
        }


        return requireSpeed;

    }

    public boolean gotoTime(int timeToJump) {
        String time = doGoto(timeToJump);
        // Comparing "1" against time, rather than the reverse, makes a null reply (no id) return
        // false.
        return "1".equals(time);
    }

    // Playback ----------------------------------------------------------------
    // Checks whether the requested start time lies inside one of the recorded periods.
    private boolean doCheckDateTimeForPlayback() {
        // play/rectimelist?id=PlayID&avdevid=1&start=0& recyear=..&recmonth=..&recday=..
        String [] tokens = _playStartTime.split(" ");
        // _playStartTime must be "year/month/day hour:minute..." with a space before the time. A
        // missing part throws ArrayIndexOutOfBoundsException.
        String [] dateToken = tokens[0].split("/");
        String [] timeToken = tokens[1].split(":");
        String urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s",
                _playbackID, _playChannelString, 0, dateToken[0], dateToken[1], dateToken[2] );
        // First page of the day's periods, starting at entry 0. The reply is key=value text read
        // through getDataInKey.
        String response = httpRequest(getIP(),getPort(), urlString, null);

        // rectime%d=Year,Mon,Day,Hour,Min,Sec;Year,Mon,Day,Hour,Min,Sec
        int startY,startM,startD,starth,startm;

        startY = Integer.valueOf(dateToken[0]);
        startM = Integer.valueOf(dateToken[1]);
        startD = Integer.valueOf(dateToken[2]);
        starth = Integer.valueOf(timeToken[0]);
        startm = Integer.valueOf(timeToken[1]);
        int totalRecord =0;
        int n=0;
        String retTotal = getDataInKey(response,"total");
        // Without a total key, totalRecord stays 0, so the loop ends at the first entry missing
        // from the first page.
        if (retTotal!=null) totalRecord = Integer.valueOf(retTotal);

        // Walks rectime0, rectime1 and so on. When entry n is missing from the current page and n
        // is still below total, it fetches the page that starts at n. It ends on a match, once n
        // reaches total, or on a page with no start key.
        for(;;) {

            String key = String.format(Locale.US, "rectime%d", n);
            String retStr = getDataInKey(response, key);
            if(retStr!=null) {
                String startAndEnd[] = retStr.split(";");
                if(startAndEnd.length==2) {
                    String thisPeirod[] = startAndEnd[0].split(",");
                    String thisPeiriodEnd[] = startAndEnd[1].split(",");
                    if (thisPeirod.length==6) {
                        int thisStartY,thisStartM,thisStartD,thisStarth,thisStartm;
                        thisStartY = Integer.valueOf(thisPeirod[0]);
                        thisStartM = Integer.valueOf(thisPeirod[1]);
                        thisStartD = Integer.valueOf(thisPeirod[2]);
                        thisStarth = Integer.valueOf(thisPeirod[3]);
                        thisStartm = Integer.valueOf(thisPeirod[4]);
                        // ignore sec [5]
                        int thisEndY,thisEndM,thisEndD,thisEndh,thisEndm;
                        thisEndY = Integer.valueOf(thisPeiriodEnd[0]);
                        thisEndM = Integer.valueOf(thisPeiriodEnd[1]);
                        thisEndD = Integer.valueOf(thisPeiriodEnd[2]);
                        thisEndh = Integer.valueOf(thisPeiriodEnd[3]);
                        thisEndm = Integer.valueOf(thisPeiriodEnd[4]);
                        // Year, month and day are each compared as separate fields against the
                        // period's start and end, not as one combined date.
                        if (           startY>=thisStartY && startY<=thisEndY
                                && startM>=thisStartM && startM<=thisEndM
                                && startD>=thisStartD && startD<=thisEndD) {


                            // Minutes matter only in the boundary hours. Example period 10:30 to
                            // 12:15: 11:05 matches (hour strictly inside); 10:20 fails (20 < 30);
                            // 12:15 matches (end minute inclusive). Seconds are never compared.
                            if (starth>=thisStarth && starth<=thisEndh ) {

                                if ( starth>thisStarth && starth<thisEndh ) return true;
                                else
                                if ( starth==thisStarth && starth<thisEndh && startm>=thisStartm) return true;
                                else
                                if ( starth>thisStarth && starth==thisEndh && startm<=thisEndm ) return true;
                                else
                                if ( starth==thisStarth && starth==thisEndh && startm>=thisStartm && startm<=thisEndm) return true;

                            }
                        }
                    }
                }
                // n advances only past entries actually present, so the next fetch resumes at the
                // first unseen entry.
                n++;

            } else if ( n>=totalRecord )
                return false;
            else {
                // fetch the next page of periods starting at entry n
                urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s",
                        _playbackID, _playChannelString, n, dateToken[0], dateToken[1], dateToken[2]);
                response = httpRequest(getIP(), getPort(), urlString, null);
                // A page without a start key ends the search as not found.
                String retStart = getDataInKey(response, "start");
                if (retStart == null)
                    return false;
            }
        }
    }

    /**
     * Returns the query tail for play/searchdata, or null when the start time is not inside a
     * recorded period. The output looks like
     * "avdevids=0,1,0,0&recstarttime=Y,M,D,h,m,0&recendtime=Y,M,D,h,m,0", with seconds forced to
     * 0.
     */
    public String doGetRecEffectiveDateTimeCommandForPlayback() {
        if (!doCheckDateTimeForPlayback()) return null;
        // avdevids=%s&recstarttime=%s,%s,%s,%s,%s,0&recendtime=%s,%s,%s,%s,%s,0
        String [] startTokens = _playStartTime.split(" ");
        String [] startDateToken = startTokens[0].split("/");
        String [] startTimeToken = startTokens[1].split(":");

        // _playEndTime must have the same "date time" layout as the start time.
        String [] endTokens = _playEndTime.split(" ");
        String [] endDateToken = endTokens[0].split("/");
        String [] endTimeToken = endTokens[1].split(":");

        String startTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0",
                startDateToken[0],startDateToken[1],startDateToken[2],
                startTimeToken[0],startTimeToken[1]);
        String endTime = String.format(Locale.US, "%s,%s,%s,%s,%s,0",
                endDateToken[0],endDateToken[1],endDateToken[2],
                endTimeToken[0],endTimeToken[1]);

        String urlString = String.format("avdevids=%s&recstarttime=%s&recendtime=%s",
                _playChannelsString, startTime, endTime);
        return urlString;
    }
    public void doSearchdataForPlay(String command) {
        if(_playbackID == null) return ;

        // The reply is discarded. run sends this before the stream request so the device knows the
        // window to play.
        String urlString = String.format("play/searchdata?id=%s&%s", _playbackID, command);
        httpRequest(getIP(),getPort(), urlString, null);
    }
    public BitArrayBufferEx getRecordedDays(int channelNo, int year, int month) {

        // Obtains a session id first if none is held and returns null when login fails.
        if (retainPlaybackID()==false) return null;

        // each data line carries year,month,day; the day sets its bit
        BitArrayBufferEx returnData = null;
        String urlString = String.format("play/recdatelist?id=%s&recyear=%s&recmonth=%s", _playbackID, year, month);
        String response = httpRequest(getIP(),getPort(), urlString, null);
        // Each reply line "key=year,month,day" sets the bit for its day. Example: a value ending
        // in ",17" sets bit 17. split always yields at least one element, so a buffer is returned
        // even if no line matches.
        String [] dataLines = response.split("\r\n");
        if (dataLines.length>0) {
            returnData = new BitArrayBufferEx(4);
            for (String s: dataLines) {
                String [] dataParts = s.split("=");
                if (dataParts.length==2) {
                    String [] days = dataParts[1].split(",");
                    if (days.length==3) {
                        returnData.setBit(Integer.valueOf(days[2]), true);
                    }
                }
            }
        }
        return returnData;
    }
    /**
     * Each recorded minute sets bit hour*60+minute. Example: a period from 01:58 to 02:01 sets
     * bits 118 through 121.
     */
    public BitArrayBufferEx getRecordedMins(int channelNo, int year, int month, int day) {

        if (retainPlaybackID()==false) return null;
        // play/rectimelist?id=PlayID&avdevid=1&start=0& recyear=..&recmonth=..&recday=..
        // rectime%d=Year,Mon,Day,Hour,Min,Sec;Year,Mon,Day,Hour,Min,Sec
        // total=N
        BitArrayBufferEx returnData =new BitArrayBufferEx(180);// one bit per minute of the day
        int ch = channelNo;
        String urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s",
                _playbackID, ch, 0, year, month, day);
        String response = httpRequest(getIP(),getPort(), urlString, null);
        if ("Http Request Failed." == response) {
            _playbackID = null;
            return null;
        }
        // first entry
        String retStart = getDataInKey(response, "start");
        if(retStart==null) return null;
        int totalRecord =0;
        int n=0;
        String retTotal = getDataInKey(response, "total");
        if(retTotal!=null) totalRecord = Integer.valueOf(retTotal);
        else return null;
        // Pages through entries the same way doCheckDateTimeForPlayback does. A failed page fetch
        // breaks out and returns the bits gathered so far.
        for(;;) {
            String retStr = getDataInKey(response, "rectime"+n);
            if (retStr==null) {
                if (n>=totalRecord )
                    break;
                else {
                    urlString = String.format("play/rectimelist?id=%s&avdevid=%s&start=%d&recyear=%s&recmonth=%s&recday=%s",
                            _playbackID, ch, n, year, month, day);
                    response = httpRequest(getIP(),getPort(), urlString, null);
                    retStart = getDataInKey(response, "start");
                    if (retStart==null) break;
                }
            }
            else {
                String [] token = retStr.split(";");
                if (token.length==2) {
                    String startTime = token[0];
                    String endTime = token[1];
                    // Only the start's length is checked. Hour and minute come from fields 3 and 4
                    // of both start and end.
                    String [] thisStart = (startTime).split(",");
                    String [] thisEnd = (endTime).split(",");
                    if (thisStart.length==6)  {

                        int thisStarth = Integer.valueOf(thisStart[3]);
                        int thisStartm = Integer.valueOf(thisStart[4]);
                        int thisEndh = Integer.valueOf(thisEnd[3]);
                        int thisEndm = Integer.valueOf(thisEnd[4]);
                        int hourCounter = thisStarth;
                        int minCounter = thisStartm;
                        // Steps one minute at a time from start to end, both inclusive. A period
                        // whose end hour is earlier than its start hour sets no bits.
                        while (hourCounter<=thisEndh) {
                            if (hourCounter==thisEndh) {
                                if (minCounter>thisEndm) break;
                                else {
                                    //set bit
                                    int min = hourCounter*60+minCounter;
                                    // Bits are set only for minutes below 1440, the count of
                                    // minutes in a day.
                                    if(min<1440) returnData.setBit(min, true);
                                }
                            } else {
                                // set bit
                                int min = hourCounter*60+minCounter;
                                if(min<1440) returnData.setBit(min, true);

                            }
                            // After minute 59 the minute wraps to 0 and the hour advances, so the
                            // loop crosses hour boundaries.
                            if (minCounter>=59) {
                                minCounter = 0;
                                hourCounter++;
                            }
                            else minCounter++;
                        }
                    }
                } // startAndEnd.length==2
                n++;
            } // else retStr!=null
        } // for(;;)
        return returnData;
    }

    /**
     * Starts a worker only when none is flagged as playing. A second connect while playing is just
     * logged.
     */
    @Override
    public void connect() {
        if (_bIsPlaying!=false){
            LogEx.i(TAG, "Playback is playing.");
        }
        else {
            _bIsPlaying = true;
            _threadStreamSource = new Thread(this);
            _threadStreamSource.start();
        }
    }
    @Override
    public void disconnect() {
        // Clearing the flag and replacing the thread reference is how the worker learns to stop:
        // the read loop exits at its next check. The interrupt also wakes the worker if it is
        // sleeping or waiting on the semaphore.
        if (_threadStreamSource == null) {
            LogEx.i(TAG, "Playback _threadStreamSource is NULL.");
        }
        else {
            _bIsPlaying = false;
            _threadStreamSource.interrupt();
            _threadStreamSource = null;
        }
    }
    /**
     * Returns the cached id without any network traffic when one is held. Otherwise it logs in up
     * to three times, pausing 3 s after each reply other than "1", then asks play/getid for a new
     * id.
     */
    public String doGetID() {
        String status = null;
        if(_playbackID==null){
            int nRetry = 0;
            while((nRetry++)<3) {
                LogEx.i(TAG, String.format(Locale.US, "Playback %dth connecting...", nRetry));
                status = httpRequest(getIP(),getPort(),"config/login", "login");
                if(status.compareTo("1") == 0) {
                    break;
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Only a last login reply of "0" or a request failure gives up. Any other reply still
            // goes on to request an id.
            if("0".equals(status) || "Http Request Failed.".equals(status)) {
                return null;
            }
            else {
                status = httpRequest(getIP(),getPort(),"play/getid", "id");
            }
            // Maps the failure text to null, so callers need only a null check.
            if("Http Request Failed.".equals(status)) {
                status = null;
            }
            return status;
        } else{
            return _playbackID;
        }

    }

    /**
     * Ensures a session id exists and reports whether one does. The lock makes concurrent callers
     * share one login.
     */
    private boolean retainPlaybackID() {

        boolean hasToCreateTimer = false;

        synchronized (_playbackIDLocker) {
            if(_playbackID==null) {
                _playbackID = doGetID();
                if (_playbackID==null ) {
                    return false;
                }
                hasToCreateTimer = true;
            }
        }

        if (hasToCreateTimer) {
            synchronized (_maintainPlayIDTimerLocker) {
                // _playbackID is already set when this runs, so this call returns the cached id
                // without contacting the device.
                doGetID();
            }
        }

        return true;
    }

    /**
     * Sends a raw HTTP GET for the playback stream, then runs the parser until the flag clears,
     * the worker is replaced or the stream ends; those return true. A connection, status or
     * framing error returns false, which run reports to the listener.
     */
    public boolean sendPlaybackRequest() {
        LogEx.i(TAG, "Appro202L_Playback is starting...");

        try {
            InetAddress serverAddr;
            SocketAddress sockaddr;
            try {
                serverAddr = InetAddress.getByName(getIP());
                sockaddr = new InetSocketAddress(serverAddr, getPort());
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // Address lookup failure returns false, which run reports as a failed request.
                return false;
            }catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                // Any socket from an earlier request is closed before a new one is made, because
                // this field is shared with run's cleanup.
                if(socket!=null) {
                    socket.close();
                    socket = null;
                }
                socket = new Socket();
                // Connect gives up after 5000 ms and throws, which the IOException handler turns
                // into false.
                socket.connect(sockaddr,5000);

                // Request the playback stream over HTTP
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                // The profile comes from the shared Core instance. avdevids selects the channel
                // through the four-flag string.
                String path = String.format("/play/mav/nvrprofilestream?id=%s&avdevid=%s&profile=%d",
						 _playbackID, _playChannelsString, Core.getCoreInstance().getPlaybackProfile());

                String getLine = String.format("GET %s HTTP/1.1\r\n", path);
                out.write(new String(getLine.getBytes(), "UTF-8"));
                out.flush();

                String hostHeader = String.format("Host: %s\r\n", getIP());
                String authHeader = null;


                // The Authorization header is added only when both the user name and the password
                // are non-empty.
                if (getUser().isEmpty()==false && getPWD().isEmpty()==false) {
                    // Basic auth
                    String authString = String.format(Locale.US,"%s:%s", getUser(), getPWD());
                    // NO_WRAP keeps the Base64 text on one line, as an HTTP header requires.
                    authHeader= "Authorization: Basic " + Base64.encodeToString(authString.getBytes(),Base64.NO_WRAP) +"\r\n";
                }

                String headerMsg;
                String agentHeader= "User-Agent: MyHttpClient 1.0\r\n";
                String connectionHeader= "Connection: keep-alive\r\n";
                if(authHeader!=null) {
                    headerMsg = String.format(Locale.US,"%s%s%s%s\r\n\r\n",hostHeader,agentHeader,authHeader,connectionHeader );
                }
                else
                {
                    headerMsg = String.format(Locale.US,"%s%s%s\r\n\r\n",hostHeader,agentHeader,connectionHeader );
                }

                out.write(new String(headerMsg.getBytes(), "UTF-8"));
                out.flush();
                //----------------------------

                // Setup call recvs
                socket.setReceiveBufferSize(4096);
                socket.setKeepAlive(true);

                // (Binary data from : Playback server )
                int tag = READ_TAG_HTTP_HEADERS;
                // Holds unparsed bytes across reads. Data is parsed only when appendData returns
                // true.
                ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);

                // network parser
                byte [] buff  = new byte[4096];
                InputStream input = socket.getInputStream();
                input.mark(4096);
                int currentPos;
                int posOfSOI;
                int remainLen;

                ApproStreamVideoHeader videoHeader = new ApproStreamVideoHeader();
                ApproStreamAudioHeader audioHeader = new ApproStreamAudioHeader();
                // A stopped worker ends here even when a new start has set the flag again.
                while(_bIsPlaying && _threadStreamSource == Thread.currentThread()) {
                    int size = input.read(buff);
                    // -1: the device closed the stream at the end of the range, which ends the
                    // session.
                    if (size<0) break;
                    // Only a read of exactly 0 bytes reaches here. The thread waits 100 ms and
                    // reads again.
                    if (size<=0) {
                        try {
                            LogEx.i(TAG, "Playback wait for more data.");
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    if (tag == READ_TAG_HTTP_HEADERS) {
                        if (ringBuff.appendData(buff, size)) {
                            // pos points at the blank line ending the headers. Adding 4 skips the
                            // CRLF CRLF, so pos is the first byte of the body.
                            int pos = ringBuff.findMatch(CRLF_CRLF_LIVE);
                            if (pos != -1) {
                                pos += 4;
                                byte[] streamHeader = ringBuff.subdataWithRange(0, pos);
                                String[] status = getStatusLine(streamHeader);
                                if (status!=null) {

                                    // A status line whose second field lacks "200" aborts. If no
                                    // status line can be parsed, playback still goes ahead.
                                    if (status[1].contains("200")==false) {
                                        ringBuff.clearData();
                                        LogEx.i(TAG, "Playback connection status is not 200 OK.");
                                        return false;
                                    }
                                }
                                // Success is reported once the status is known to be 200.
                                _listener.mediaPlayRequestStatus(-1, null, null,
                                        ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Success_And_Start);
                                // Bytes that arrived with the headers are kept as the start of the
                                // frame stream.
                                byte[] tmpData = ringBuff.subdataWithRange(pos, ringBuff.length());
                                ringBuff.clearData();
                                ringBuff.appendData(tmpData, tmpData.length);
                                tag = READ_TAG_PAYLOAD_HEADER;

                            } else {
                                // The header end has not been found yet. Data beyond
                                // MAX_FRAME_SIZE with no header end aborts the request.
                                if (ringBuff.length() > MAX_FRAME_SIZE) {
                                    ringBuff.clearData();
                                    LogEx.i(TAG, "Playback ringBuff.length() > MAX_FRAME_SIZE");
                                    return false;
                                }
                            }
                        }
                    }
                    else if (tag == READ_TAG_PAYLOAD_HEADER) {

                        if (ringBuff.appendData(buff, size)) {
                            // analyze each property header to next media frame
                            while (true)
                            {
                                // Each frame is a 4-byte id, a 4-byte header length, then the rest
                                // of the header, then a payload whose length comes from the parsed
                                // header. At least 8 bytes are needed to read the id and length.
                                int ringBuffLength = ringBuff.length();
                                if (ringBuffLength < 8) {
                                    tag = READ_TAG_PAYLOAD_HEADER;
                                    break;
                                }
                                byte[] value = ringBuff.subdataWithRange(0, 4);
                                int hdrID = (value[0] & 0xff)
                                        | ((value[1] & 0xff) << 8)
                    |((value[2] & 0xff) << 16)
                        |((value[3] & 0xff) << 24);

                                value = ringBuff.subdataWithRange(4, 4+4);
                                // Both fields are little-endian. Example: bytes 0x28,0,0,0 give a
                                // header length of 40.
                                int hdrLen = (value[0] & 0xff)
                                        | ((value[1] & 0xff) << 8)
                                        |((value[2] & 0xff) << 16)
                                        |((value[3] & 0xff) << 24);
                                // 0xF3010000: video frame header, 0xF9010000: audio frame header;
                                // wait until the whole fixed-size header has arrived
                                if (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                                    // Breaking here leaves the state as it is and waits for the
                                    // next read, then retries this same frame from the start of
                                    // the buffer.
                                    if (ringBuffLength < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) break;
                                }
                                else if (hdrID == ApproStreamAudioHeader._STREAM_AUDIO) {
                                    if (ringBuffLength < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) break;
                                }
                                else {
                                    LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                                    return false;
                                }

                                int minHdrLen = (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) ? ApproStreamVideoHeader._VIDEO_HEADER_LENGTH : ApproStreamAudioHeader._AUDIO_HEADER_LENGTH;
                                // A header length outside the range from the type's fixed header
                                // size up to MAX_FRAME_SIZE means the stream is out of step, so
                                // parsing stops.
                                if (hdrLen < minHdrLen || hdrLen > MAX_FRAME_SIZE) {
                                    LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                                    return false;
                                }
                                if (ringBuffLength < hdrLen) break;

                                byte[] tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);
                                posOfSOI = hdrLen;
                                currentPos = posOfSOI;
                                // remainLen counts the bytes after the header, that is, the
                                // payload received so far.
                                remainLen = ringBuff.length() - posOfSOI;
                                int lengthOfImage = 0;
                                int dataType = 0;
                                int sDevID;
                                if (hdrID==ApproStreamVideoHeader._STREAM_VIDEO) {
                                    videoHeader.setHeader(tmpHeaderData);
                                    lengthOfImage = (int)videoHeader.lDataLength;
                                    dataType = 0;
                                    sDevID = videoHeader.sDevID;
                                }
                                else
                                if (hdrID==ApproStreamAudioHeader._STREAM_AUDIO) {
                                    audioHeader.setHeader(tmpHeaderData);
                                    lengthOfImage = (int)audioHeader.lDataLength;
                                    dataType = 1;
                                    sDevID = audioHeader.sDevID;
                                }
                                // Limits header plus payload to MAX_FRAME_SIZE, so a complete
                                // frame fits in the ring buffer.
                                if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen) {
                                    LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
                                    return false;
                                }
                                // The next read appends its data and parses this frame again from
                                // offset 0 in READ_TAG_PAYLOAD.
                                if ( remainLen<lengthOfImage ) {
                                    // frame not complete yet
                                    tag = READ_TAG_PAYLOAD;
                                    break;
                                }
                                byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos+lengthOfImage);
                                currentPos += lengthOfImage;

                                if(tmpData!=null)
                                    OnReceiveData(tmpData, tmpHeaderData, (dataType == 1)/*isAudioData*/);
                                // Leftover bytes move to the front of the buffer, and the inner
                                // loop goes on to any further frame already received.
                                tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
                                ringBuff.clearData();
                                ringBuff.appendData(tmpData, tmpData.length);
                            }
                        }
                    }
                    else if (tag == READ_TAG_PAYLOAD) {

                        // This state completes at most one frame per read, then returns to
                        // READ_TAG_PAYLOAD_HEADER. Any further complete frames already buffered
                        // are parsed after the next read.
                        if (ringBuff.appendData(buff, size)) {
                            int ringBuffLength = ringBuff.length();
                            if(ringBuffLength<8) {
                               tag = READ_TAG_PAYLOAD_HEADER;
                                // continue returns to the outer loop, which reads more data before
                                // the next attempt.
                                continue;
                            }
                                byte[] value = ringBuff.subdataWithRange(0, 4);
                            int hdrID = (value[0] & 0xff)
                                    | ((value[1] & 0xff) << 8)
                                    |((value[2] & 0xff) << 16)
                                    |((value[3] & 0xff) << 24);

                            value = ringBuff.subdataWithRange(4, 4+4);
                            int hdrLen = (value[0] & 0xff)
                                    | ((value[1] & 0xff) << 8)
                                    |((value[2] & 0xff) << 16)
                                    |((value[3] & 0xff) << 24);

                            if (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) {
                                if (ringBuffLength < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) continue;
                            }
                            else if (hdrID == ApproStreamAudioHeader._STREAM_AUDIO) {
                                if (ringBuffLength < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) continue;
                            }
                            else {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received unknown streaming type:%d", hdrID));
                                return false;
                            }

                            int minHdrLen = (hdrID == ApproStreamVideoHeader._STREAM_VIDEO) ? ApproStreamVideoHeader._VIDEO_HEADER_LENGTH : ApproStreamAudioHeader._AUDIO_HEADER_LENGTH;
                            if (hdrLen < minHdrLen || hdrLen > MAX_FRAME_SIZE) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received invalid header length:%d", hdrLen));
                                return false;
                            }
                            // An incomplete header keeps the READ_TAG_PAYLOAD state and waits for
                            // another read.
                            if (ringBuffLength < hdrLen) continue;

                            byte[] tmpHeaderData = ringBuff.subdataWithRange(0, hdrLen);
                            posOfSOI = hdrLen;
                            currentPos = posOfSOI;
                            remainLen = ringBuff.length() - posOfSOI;
                            int lengthOfImage = 0;
                            int dataType = 0;
                            int sDevID;
                            if (hdrID==ApproStreamVideoHeader._STREAM_VIDEO) {
                                videoHeader.setHeader(tmpHeaderData);
                                lengthOfImage = (int)videoHeader.lDataLength;
                                dataType = 0;
                                sDevID = videoHeader.sDevID;
                            }
                            else
                            if (hdrID==ApproStreamAudioHeader._STREAM_AUDIO) {
                                audioHeader.setHeader(tmpHeaderData);
                                lengthOfImage = (int)audioHeader.lDataLength;
                                dataType = 1;
                                sDevID = audioHeader.sDevID;
                            }
                            if (lengthOfImage < 0 || lengthOfImage > MAX_FRAME_SIZE - hdrLen) {
                                LogEx.i(TAG, String.format(Locale.US, "Playback received invalid data length:%d", lengthOfImage));
                                return false;
                            }
                            if ( remainLen<lengthOfImage ) {
                                tag = READ_TAG_PAYLOAD;
                                continue;
                            }
                            byte[] tmpData = ringBuff.subdataWithRange(currentPos, currentPos+lengthOfImage);
                            currentPos += lengthOfImage;

                            if(tmpData!=null)
                                OnReceiveData(tmpData, tmpHeaderData, (dataType == 1)/*isAudioData*/);
                            tmpData = ringBuff.subdataWithRange(currentPos, ringBuff.length());
                            ringBuff.clearData();
                            ringBuff.appendData(tmpData, tmpData.length);
                            // The next read goes back to the header state, which then drains every
                            // complete frame in the buffer.
                            tag = READ_TAG_PAYLOAD_HEADER;
                        }

                    }
                } // while

            }catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            LogEx.i(TAG, "Appro202L_Playback is leaving...");

        }
        // Reached when the loop ends through the flag, the thread check or end of stream. run then
        // skips the failure report.
        return true;

    }

    @Override
    public void run() {
        try {
            // A worker interrupted while it waits has been stopped; it ends without the permit.
            available.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }

        // stopStream cleared the id, so each new worker logs in again and gets a fresh session.
        _playbackID = doGetID();

        if (_playbackID==null) {
            available.release();
            return;
        }

        // Returns null when the requested start time is not inside any recorded period, which ends
        // this run quietly without a listener call.
        String playTimeCommand = doGetRecEffectiveDateTimeCommandForPlayback();

        if (playTimeCommand==null) {
            available.release();
            return;
        }

        // The window must reach the device before the stream is requested, since the stream
        // request names only the session, channels and profile.
        doSearchdataForPlay(playTimeCommand);

        if (sendPlaybackRequest()!=true && _threadStreamSource == Thread.currentThread()) {
            // tell player the stream failed, unless it was stopped
            _listener.mediaPlayRequestStatus(-1, null, null,
                    ApproClientDefines.ApproMediaPlayStatus.Status_Playback_Start_Failed_By_Connection_Error);
        }

        // close connection, also after a failed request
        if(socket!=null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogEx.i(TAG, "Leaving Appro202L_PlaybackClient.");

        // Releasing lets a worker waiting in acquire begin its session.
        available.release();
    }
}
