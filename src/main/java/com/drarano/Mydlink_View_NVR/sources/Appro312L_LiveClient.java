/*
 * Runs one live audio/video stream per worker thread. The worker logs in, fetches a live ID,
 * schedules a periodic keep-alive request carrying that ID, then opens a socket and sends a
 * hand-built GET with optional Basic authorization. It skips the HTTP reply headers and splits the
 * body into frames; each payload goes to OnReceiveData together with its header.
 * startStream/stopStream own the timer and task, and connect/disconnect own the thread. A worker
 * compares itself with _threadStreamSource to learn whether it has been stopped or replaced;
 * status goes to the listener throughout.
 */
package com.drarano.Mydlink_View_NVR.sources;

import ___com.testActivity.LogEx;

import android.util.Base64;

import com.drarano.Mydlink_View_NVR.ByteArrayBufferEx;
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
import java.util.TimerTask;

public class Appro312L_LiveClient extends StreamSource implements Runnable {

    /**
     * The current worker. It is written by connect/disconnect on the caller's thread and read by
     * the worker, so it is volatile; a worker that finds another thread here stops reading and
     * stays silent on errors.
     */
    private volatile Thread _threadStreamSource;
    /**
     * Set by connect and cleared by disconnect, so repeated connect calls never start a second
     * worker while one is running.
     */
    private volatile boolean 	_bIsPlaying = false;
    /**
     * A daemon timer (constructed with true), so it never keeps the process alive. A cancelled
     * Timer cannot schedule again, which is why stopStream drops it and startStream makes a new
     * one.
     */
    private volatile Timer	_timer = null;
    /**
     * A TimerTask can be scheduled only once, so each start creates a fresh task and each stop
     * cancels and discards it.
     */
    private volatile MaintainLiveIDTask _mainIDTask = null;
    private volatile String _liveID = null;

    /**
     * Written by the worker after login and read by the timer thread and the stream request, hence
     * the lock.
     */
    public synchronized void setLiveID(String id) {
        this._liveID = id;
    }
    public synchronized String getLiveID() {
        return this._liveID;
    }

    public static final String TAG 		= "Appro312L_LiveClient";
    /**
     * The most recent stream socket, kept only so disconnect can close it from another thread.
     */
    private volatile Socket socket = null;

    @Override
    public void startStream() {
        LogEx.i(TAG, "Live startStream()");
        // Timer and task must exist before connect, because run schedules them after it gets the
        // ID; if either is null there, no keep-alive runs.
        if (_timer == null) {
            _timer = new Timer(true);
        }
        if (_mainIDTask == null) {
            _mainIDTask = new MaintainLiveIDTask();
        }
        connect();
    }

    @Override
    public void stopStream() {
        LogEx.i(TAG, "Live stopStream()");
        // Cancelling the timer first stops keep-alive requests before the stream is torn down.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        if (_mainIDTask != null) {
            _mainIDTask.cancel();
            _mainIDTask = null;
        }
        disconnect();
    }

    @Override
    public void connect() {
        if (!_bIsPlaying) {
            _bIsPlaying = true;
            _threadStreamSource = new Thread(this);
            _threadStreamSource.start();
        }
    }

    @Override
    public void disconnect() {
        // Does nothing when no worker was started, so stopping twice is harmless.
        if (_threadStreamSource != null) {
            // The flag and thread reference are cleared before the socket is closed, so when the
            // blocked read throws, the worker already sees itself as stopped and skips the
            // connection-error callback.
            _bIsPlaying = false;
            _threadStreamSource.interrupt();
            _threadStreamSource = null;
            // closing the stream's socket wakes a blocked read
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the timer thread and repeats the live/getid request with the current ID; the reply
     * is ignored.
     */
    private class MaintainLiveIDTask extends TimerTask {
        @Override
        public void run() {
            String url;
            url = String.format("live/getid?id=%s", getLiveID());
            httpRequest(getIP(), getPort(), url, null);
            LogEx.i(TAG, "Maintain called.");
        }
    }

    /**
     * Logs in with up to three attempts, then requests a live ID and returns the reply, or null
     * when the login or the ID request fails. The result becomes the id parameter in both the
     * keep-alive task and the stream URL.
     */
    public String doGetID(){
        // Login.
        String ret = null;
        int count = 0;
        while (count++ < 3) // Try to login three times in total.
        {
            LogEx.i(TAG, String.format(Locale.US, "Live %dth connecting...", count));
            ret = httpRequest(getIP(), getPort(), "config/login", "login");
            // A reply of "1" ends the retries at once; otherwise the loop sleeps 3 s after each
            // attempt, so three failures cost about 9 s.
            if(ret.compareTo("1")==0)
                break;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!"0".equals(ret) && ret != "Http Request Failed.") {
            // Get_ID
            ret = httpRequest(getIP(), getPort(), "live/getid", "id");
            if (ret != "Http Request Failed.") {
                return ret;
            } else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Runs on the worker thread and blocks until the stream ends. It returns false on a protocol
     * error (bad status, oversized header block, unknown frame type, bad length) and true
     * otherwise, including after connection errors.
     */
    public boolean sendLiveRequest() {
        LogEx.i(TAG, "Appro312L_Live is starting...");

        // Parser states
        final int Wait_Header = 0;
        final int Header_Parsed = 1;
        final int Waiting_Entire_Frame = 2;

        // Frame header IDs and minimum header sizes
        final int VIDEO_HEADER_ID = ApproStreamVideoHeader._STREAM_VIDEO;
        final int AUDIO_HEADER_ID = ApproStreamAudioHeader._STREAM_AUDIO;
        final int VIDEO_HEADER_SIZE = ApproStreamVideoHeader._VIDEO_HEADER_LENGTH;
        final int AUDIO_HEADER_SIZE = ApproStreamAudioHeader._AUDIO_HEADER_LENGTH;

        // This thread's own socket: a newer thread may replace the field meanwhile.
        Socket own = null;
        try {
        	InetAddress serverAddr = InetAddress.getByName(getIP());

            SocketAddress socketAddress = new InetSocketAddress(serverAddr, getPort());
            socket = own = new Socket();
            // The connect attempt times out after 5000 ms, raising an IOException that the catch
            // below reports.
            own.connect(socketAddress, 5000);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(own.getOutputStream()));
            String tmpstr;

            tmpstr = String.format("/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1,1,1,1,1,1&profile=1", getLiveID());

            tmpstr = String.format("GET %s HTTP/1.1\r\n", tmpstr);
            out.write(new String(tmpstr.getBytes(), "UTF-8"));
            out.flush();
            String from = String.format("Host: %s\r\n", getIP());
            String auth = null;
            // The Authorization header is added only when both user and password are non-empty.
            // NO_WRAP keeps the Base64 text on one header line.
            if(!getUser().isEmpty() && !getPWD().isEmpty())
            {
			    String userpassword = String.format(Locale.US, "%s:%s", getUser(), getPWD());
			    String encodedAuthorization = Base64.encodeToString(userpassword.getBytes(),
			            Base64.NO_WRAP);
			    auth = "Authorization: Basic " + encodedAuthorization + "\r\n";
            }
			if(auth != null)
            {
            	tmpstr = String.format(Locale.US, "%s%s%s%s\r\n\r\n",
            			from,
            			"User-Agent: MyHttpClient 1.0\r\n",
            			auth,
            			"Connection: keep-alive\r\n");
            }
            else
            {
            	tmpstr = String.format(Locale.US, "%s%s%s\r\n\r\n",
            			from,
            			"User-Agent: MyHttpClient 1.0\r\n",
            			"Connection: keep-alive\r\n");
            }

			out.write(new String(tmpstr.getBytes(), "UTF-8"));
            out.flush();
            
            // Success is reported as soon as the request is sent, before any reply has been read.
            this._listener.mediaPlayRequestStatus(-1,null,null,
                    ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start);

            own.setReceiveBufferSize(4096);
            own.setKeepAlive(true);

            // Holds unparsed bytes. The size checks below keep one header plus its payload within
            // MAX_FRAME_SIZE.
            ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);

            int iReadLength = 0;
            int OneTimeRecvBytes = 4096;
            byte[] buffer = new byte[OneTimeRecvBytes];

            int headerLength = 0;
            int value;
            int status = Wait_Header;

            InputStream input = own.getInputStream();
            input.mark(4096);

           ApproStreamVideoHeader FrameHeader_V = new ApproStreamVideoHeader();
           ApproStreamAudioHeader FrameHeader_A = new ApproStreamAudioHeader();
            int FrameHeader_ID;

            // A stopped thread ends here even when a new start has set the flag again.
            while (_bIsPlaying && _threadStreamSource == Thread.currentThread()) {
                iReadLength = input.read(buffer);

                // A negative read means the peer closed the stream; this is reported as a
                // connection error and ends the loop.
                if (iReadLength < 0) {
                    this._listener.mediaPlayRequestStatus(-1,null,null,
                            ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
                    break;
                }
                // Only a zero-length read reaches here; the worker waits 100 ms and reads again.
                if (iReadLength <= 0) {
                	try {
                		LogEx.i(TAG, "Live wait for more data.");
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	continue;
                }
                // Bytes are collected until the header terminator appears, then the status line is
                // checked and any body bytes that came with it are kept as the start of the frame
                // data.
                if (status == Wait_Header) {
                    if (ringBuff.appendData(buffer, iReadLength)) {
                        value = ringBuff.findMatch(CRLF_CRLF_LIVE);
                        if (value == -1) {
                            // With no terminator in more than MAX_FRAME_SIZE bytes, the header
                            // block is treated as invalid and the stream ends.
                            if (ringBuff.length() > MAX_FRAME_SIZE) {
                            	ringBuff.clearData();
                                LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
                                return false;
                            }
                            continue;
                        }
                        // Adds the four bytes following the match index. For example, a match at
                        // 120 makes bytes 0..123 the header block, and the body starts at 124.
                        headerLength = value + 4;
                        byte[] headerBuff = ringBuff.subdataWithRange(0, headerLength);

                        String[] statusHeader = getStatusLine(headerBuff);
                        // When getStatusLine returns null, no status check is made and parsing
                        // goes on.
                        if (statusHeader != null) {
                            if (!statusHeader[1].contains("200")) {
                            	ringBuff.clearData();
                                LogEx.i(TAG, "Live connection status is not 200 OK.");
                                return false;
                            }
                        }
                        byte[] leftData = ringBuff.subdataWithRange(headerLength,
                                ringBuff.length());
                        ringBuff.clearData();
                        ringBuff.appendData(leftData, leftData.length);
                        status = Header_Parsed;
                    }
                } else if(status == Header_Parsed) {
                    if (ringBuff.appendData(buffer, iReadLength)) {
                        // Delivers every complete frame in the buffer before reading again. Each
                        // frame starts with a little-endian 32-bit type ID and a 32-bit length of
                        // the whole header, followed by the header and then the payload.
                        while(true)
                        {
                        	int buffLen = ringBuff.length();
                            if (buffLen < 8) {
                                break;
                            }
                            byte[] IDbuffer = ringBuff.subdataWithRange(0, 4);


                            // Little-endian: bytes 0x20 0x00 0x00 0x00 give 32.
                            FrameHeader_ID = ((IDbuffer[0] & 0xFF)) | (((IDbuffer[1] & 0xFF) << 8)) | (((IDbuffer[2] & 0xFF) << 16)) | (((IDbuffer[3] & 0xFF) << 24));
                            IDbuffer = ringBuff.subdataWithRange(4, 8);
                            int headerLen = ((IDbuffer[0] & 0xFF)) | (((IDbuffer[1] & 0xFF) << 8)) | (((IDbuffer[2] & 0xFF) << 16)) | (((IDbuffer[3] & 0xFF) << 24));
                            // A type ID is required to have at least that type's full header
                            // buffered before its header is parsed.
                            if(FrameHeader_ID == VIDEO_HEADER_ID)
                            {
                            	if(buffLen < VIDEO_HEADER_SIZE)
                                {
                            		break;
                                }
                            }
                            else if(FrameHeader_ID == AUDIO_HEADER_ID)
                            {
                            	if(buffLen < AUDIO_HEADER_SIZE)
                                {
                            		break;
                                }
                            }
                            else
                            {
                                // An unknown type means the position in the stream is lost, and
                                // the method gives up.
                                LogEx.i(TAG, String.format(Locale.US, "Live received unknown streaming type:%d", FrameHeader_ID));
                                return false;
                            }
                            // Rejecting lengths below 8 or above the buffer size stops a corrupt
                            // length from stalling the parser or reading past the buffer.
                            if (headerLen < 8 || headerLen > MAX_FRAME_SIZE) {
                                LogEx.i(TAG, String.format(Locale.US, "Live received invalid header length:%d", headerLen));
                                return false;
                            }
                            if (buffLen < headerLen) {
                                break;
                            }


                            byte[] tmpHeaderData = ringBuff.subdataWithRange(0, headerLen);
                            int offsetOfSOI = headerLen;
                            int offsetOfNextFrame = offsetOfSOI;
                            int leftBuffLen = ringBuff.length() - offsetOfSOI;
                            int tmpFrameSize = 0;
                            int streamType = 0;
                            if(FrameHeader_ID == VIDEO_HEADER_ID)
                            {
                            	FrameHeader_V.setHeader(tmpHeaderData);
                            	// The payload size comes from the parsed header's lDataLength,
                            	// cast to int; a negative result after the cast is rejected below.
                            	tmpFrameSize = (int)FrameHeader_V.lDataLength;
                            	streamType = 0; //Video
                            }
                            else if(FrameHeader_ID == AUDIO_HEADER_ID)
                            {
                            	FrameHeader_A.setHeader(tmpHeaderData);
                            	tmpFrameSize = (int)FrameHeader_A.lDataLength;
                            	streamType = 1; //Audio
                            }
                            // Bounding the payload by MAX_FRAME_SIZE minus the header keeps header
                            // plus payload within the ring buffer's capacity.
                            if (tmpFrameSize < 0 || tmpFrameSize > MAX_FRAME_SIZE - headerLen) {
                                LogEx.i(TAG, String.format(Locale.US, "Live received invalid frame size:%d", tmpFrameSize));
                                return false;
                            }
                            // When the payload is incomplete, the frame is left in the buffer
                            // untouched and parsed again from its start after the next read.
                            if (leftBuffLen < tmpFrameSize) {
                                status = Waiting_Entire_Frame;
                                break;
                            }
                            // With headerLen 32 and a payload size of 1000, this takes bytes
                            // 32..1031 and keeps bytes from 1032 onward.
                            byte[] finalData = ringBuff.subdataWithRange(offsetOfNextFrame, offsetOfNextFrame + tmpFrameSize);
                            offsetOfNextFrame += tmpFrameSize;
                            if (finalData != null) {
                                // The payload is handed over with its raw header; the flag is true
                                // for audio frames and false for video.
                                OnReceiveData(finalData, tmpHeaderData, streamType ==1);
                            }

                            // The consumed frame is dropped by copying the remainder to a fresh
                            // buffer start, so each frame is always parsed from offset 0.
                            byte[] buffLeft =  ringBuff.subdataWithRange(offsetOfNextFrame, ringBuff.length());
                            ringBuff.clearData();
                            ringBuff.appendData(buffLeft, buffLeft.length);
                            buffLen = ringBuff.length();
                        }
                    }
                } else if(status == Waiting_Entire_Frame) {
                    if (ringBuff.appendData(buffer, iReadLength)) {
                        int buffLen = ringBuff.length();
                        // With fewer than 8 bytes there is no frame to wait on, so normal frame
                        // parsing resumes.
                        if (buffLen < 8) {
                            status = Header_Parsed;
                            continue;
                        }
                        byte[] IDbuffer = ringBuff.subdataWithRange(0, 4);


                        FrameHeader_ID = ((IDbuffer[0] & 0xFF)) | (((IDbuffer[1] & 0xFF) << 8)) | (((IDbuffer[2] & 0xFF) << 16)) | (((IDbuffer[3] & 0xFF) << 24));
                        IDbuffer = ringBuff.subdataWithRange(4, 8);
                        int headerLen = ((IDbuffer[0] & 0xFF)) | (((IDbuffer[1] & 0xFF) << 8)) | (((IDbuffer[2] & 0xFF) << 16)) | (((IDbuffer[3] & 0xFF) << 24));
                        // Nothing is cached between reads, so the type ID and both lengths are
                        // parsed again from offset 0, with the same checks as in Header_Parsed.
                        if(FrameHeader_ID == VIDEO_HEADER_ID)
                        {
                        	if(buffLen < VIDEO_HEADER_SIZE)
                            {
                        		continue;
                            }
                        }
                        else if(FrameHeader_ID == AUDIO_HEADER_ID)
                        {
                        	if(buffLen < AUDIO_HEADER_SIZE)
                            {
                        		continue;
                            }
                        }
                        else
                        {
                            LogEx.i(TAG, String.format(Locale.US, "Live unknown streaming type:%d", FrameHeader_ID));
                            return false;
                        }
                        if (headerLen < 8 || headerLen > MAX_FRAME_SIZE) {
                            LogEx.i(TAG, String.format(Locale.US, "Live invalid header length:%d", headerLen));
                            return false;
                        }
                        if (buffLen < headerLen) {
                            continue;
                        }


                        byte[] tmpHeaderData = ringBuff.subdataWithRange(0, headerLen);
                        int offsetOfSOI = headerLen;
                        int offsetOfNextFrame = offsetOfSOI;
                        int leftBuffLen = ringBuff.length() - offsetOfSOI;
                        int tmpFrameSize = 0;
                        int streamType = 0;
                        if(FrameHeader_ID == VIDEO_HEADER_ID)
                        {
                        	FrameHeader_V.setHeader(tmpHeaderData);
                        	tmpFrameSize = (int)FrameHeader_V.lDataLength;
                        	streamType = 0; //Video
                        }
                        else if(FrameHeader_ID == AUDIO_HEADER_ID)
                        {
                        	FrameHeader_A.setHeader(tmpHeaderData);
                        	tmpFrameSize = (int)FrameHeader_A.lDataLength;
                        	streamType = 1; //Audio
                        }
                        if (tmpFrameSize < 0 || tmpFrameSize > MAX_FRAME_SIZE - headerLen) {
                            LogEx.i(TAG, String.format(Locale.US, "Live invalid frame size:%d", tmpFrameSize));
                            return false;
                        }
                        if (leftBuffLen < tmpFrameSize) {
                            status = Waiting_Entire_Frame;
                            continue;
                        }
                        byte[] finalData = ringBuff.subdataWithRange(offsetOfNextFrame, offsetOfNextFrame + tmpFrameSize);
                        offsetOfNextFrame += tmpFrameSize;
                        if (finalData != null) {
                            OnReceiveData(finalData, tmpHeaderData, streamType ==1);
                        }

                        byte[] buffLeft =  ringBuff.subdataWithRange(offsetOfNextFrame, ringBuff.length());
                        ringBuff.clearData();
                        ringBuff.appendData(buffLeft, buffLeft.length);
                        buffLen = ringBuff.length();
                        // After one delivered frame the parser returns to the state that drains
                        // all complete frames.
                        status = Header_Parsed;
                    }
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // Only a worker that is still current reports the failure; a worker stopped by
            // disconnect gets this exception from its closed socket and stays silent.
            if (_threadStreamSource == Thread.currentThread()) // not stopped
                this._listener.mediaPlayRequestStatus(-1,null,null,
                        ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
        } catch (IOException e) {
            e.printStackTrace();
            if (_threadStreamSource == Thread.currentThread()) // not stopped
                this._listener.mediaPlayRequestStatus(-1,null,null,
                        ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
        } finally {
            LogEx.i(TAG, "Appro312L_Live is leaving...");
            // Closes this worker's own socket rather than the field, which a newer worker may
            // already own.
            if (own != null) {
                try {
                    own.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public void run() {
        String ID;

        // Everything here runs on the worker thread started by connect, so the login retries and
        // the stream never block the caller.
        ID = doGetID();
        if(ID == null)
        {
        	// Without an ID the stream is never opened and no keep-alive is scheduled.
        	this._listener.mediaPlayRequestStatus(-1,null,null,
        	        ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed);
        }
        else 
        {
        	setLiveID(ID);
            // Scheduling can throw if stopStream cancelled the timer or task between the null
            // check and this call; the exception is caught so the stream request still runs.
            if (_timer != null && _mainIDTask != null) {
                try {
                    // The first keep-alive runs one interval after the ID is obtained, then
                    // repeats at that interval.
                    _timer.schedule(_mainIDTask, MAINTAIN_TIMER_INTERVAL, MAINTAIN_TIMER_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (sendLiveRequest()) {
            	LogEx.i(TAG, "Leaving Appro312L_LiveClient.");
            }
        }
    }
}
