/*
 * Plays a live audio/video stream from a network recorder over a hand-written HTTP GET on a raw
 * socket. startStream prepares a daemon Timer and a keep-alive task, then connect starts a worker
 * thread running run(): it logs in and fetches a live ID through doGetID, schedules the task to
 * repeat a live/getid request with that ID, and calls sendLiveRequest to read the response and cut
 * it into frames handed to OnReceiveData. stopStream cancels the timer and calls disconnect, which
 * clears the playing flag, interrupts the worker and closes its socket. The _threadStreamSource
 * field names the one current worker, and an older worker that no longer matches it leaves its
 * loop and reports no errors.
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

/**
 * getIP, getPort, getUser, getPWD, httpRequest, _listener, OnReceiveData and the READ_TAG,
 * MAX_FRAME_SIZE and timer constants are inherited, not declared here.
 */
public class Appro322L_LiveClient extends StreamSource implements Runnable {
    public static final String TAG = "Appro312L_LiveClient";
    /**
     * The current worker; each worker compares it with Thread.currentThread() to learn whether it
     * has been stopped or replaced.
     */
    private volatile Thread _threadStreamSource;
    private volatile boolean _bIsPlaying = false;
    /**
     * Holds the latest opened socket only so that disconnect, on another thread, can close it.
     */
    private volatile Socket socket = null;
    private volatile Timer _timer = null;
    private volatile MaintainLiveIDTask _mainIDTask = null;
    /**
     * Written by the worker thread and read by the timer thread, hence the synchronized accessors.
     */
    private volatile String _liveID = null;

    public synchronized void setLiveID(String liveID) {
        _liveID = liveID;
    }

    public synchronized String getLiveID() {
        return _liveID;
    }

    public void startStream() {
        LogEx.i(TAG,"Live startStream()");
        //create timer and task
        if (_timer == null) {
            // A daemon timer thread does not keep the process alive, and because a cancelled Timer
            // cannot be scheduled again, stopStream nulls it so the next start builds a new one.
            _timer = new Timer(true);
        }
        if (_mainIDTask == null) {
            // A cancelled TimerTask cannot be rescheduled either, so a fresh task is made after
            // each stop.
            _mainIDTask = new MaintainLiveIDTask();
        }

        connect();
    }
    public void stopStream() {
        LogEx.i(TAG,"Live stopStream()");
        //cancel timer and task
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

    private class MaintainLiveIDTask extends TimerTask {
        public void run() {
            // The task is scheduled only after run() has called setLiveID, so the ID here is the
            // one obtained for the current stream.
            String path = String.format("live/getid?id=%s", getLiveID());
            // The return value of the request is discarded.
            httpRequest(getIP(), getPort(), path, null);
            LogEx.i(TAG, "Maintain called.");
        }
    }

    public void connect() {
        // A second call while playing does nothing, so at most one worker is started per start.
        if(!_bIsPlaying) {
            _bIsPlaying = true;
            _threadStreamSource = new Thread(this);
            _threadStreamSource.start();
        }
    }
    public void disconnect() {
        if(_threadStreamSource != null) {
            // The flag is cleared before the interrupt so the read loop's condition fails on its
            // next check.
            _bIsPlaying = false;
            _threadStreamSource.interrupt();
            // Nulling the field makes the old worker's identity check fail even if a later connect
            // sets the playing flag true again.
            _threadStreamSource = null;
            // closing the stream's socket wakes a blocked read
            Socket s = socket;
            if(s != null) {
                try {
                    // A read blocked in the worker throws IOException once its socket is closed,
                    // sending it to the catch blocks where the identity check keeps it silent.
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String doGetID() {
        String result = null;
        int nRetry = 0;

        String status = null;
        // Up to three login attempts: nRetry becomes 1, 2, 3, and the fourth test 3 < 3 fails;
        // each failed attempt, the third included, is followed by a 3 s sleep.
        while (nRetry++ < 3) {
            LogEx.i(TAG, String.format(Locale.US, "Live %dth connecting...", (nRetry)));
            status = httpRequest(getIP(), getPort(), "config/login", "login");
            if (status.compareTo("1") == 0) {
                break;
            }
            try {
                Thread.sleep(3000);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only a final status of "0" or the failure text stops the ID request, so any other
        // status, not just "1", still goes on to fetch the ID.
        if(!"0".equals(status) && !"Http Request Failed.".equals(status)) {
            String id = httpRequest(getIP(), getPort(), "live/getid", "id");
            if(!"Http Request Failed.".equals(id)) {
                result = id;
            }
        }

        return result;
    }
    public boolean sendLiveRequest() {
        LogEx.i(TAG,"Appro312L_Live is starting...");

        // This thread's own socket: a newer thread may replace the field meanwhile.
        Socket own = null;
        try {
            InetAddress serverAddr = InetAddress.getByName(getIP());
            SocketAddress sockaddr = new InetSocketAddress(serverAddr, getPort());

            // Stored both in the field, for disconnect, and in a local, so the finally block
            // closes this thread's socket and never a newer worker's.
            socket = own = new Socket();
            // Connect times out after 5000 ms; the timeout and other connect errors end up in the
            // IOException handler.
            own.connect(sockaddr, 5000);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(own.getOutputStream()));

            // The live ID fetched by doGetID is placed in the query string of the stream request.
            String path = String.format("/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1&profile=1", getLiveID());
            String getLine = String.format("GET %s HTTP/1.1\r\n", path);
            out.write(new String(getLine.getBytes(), "UTF-8"));
            out.flush();
            String hostLine = String.format("Host: %s\r\n", getIP());
            String authLine = null;
            // The Basic Authorization header is sent only when both user and password are
            // non-empty; a user with an empty password sends none.
            if(!getUser().isEmpty() && !getPWD().isEmpty()) {
                String authKey = String.format(Locale.US, "%s:%s", getUser(), getPWD());
                authLine = String.format("Authorization: Basic %s\r\n", Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
            }
            String agentLine = "User-Agent: MyHttpClient 1.0\r\n";
            String connLine = "Connection: keep-alive\r\n";

            String exHeaders;
            if(authLine != null) {
                // Each header line ends in CRLF and the format adds the trailing CRLFs that close
                // the header block; connLine always comes last.
                exHeaders = String.format(Locale.US, "%s%s%s%s\r\n\r\n", hostLine, agentLine, authLine, connLine);
            }
            else {
                exHeaders = String.format(Locale.US, "%s%s%s\r\n\r\n", hostLine, agentLine, connLine);
            }
            out.write(new String(exHeaders.getBytes(), "UTF-8"));
            out.flush();

            // Success is reported as soon as the request is written, before any response arrives,
            // so a later non-200 answer or parse failure still follows this status.
            _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start);

            own.setReceiveBufferSize(4096);
            own.setKeepAlive(true);
            // Parser state: headers first, then frame headers, then waiting for the rest of a
            // frame; ringBuff carries bytes across reads.
            int tag = READ_TAG_HTTP_HEADERS;
            ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
            byte [] buff = new byte[4096];
            InputStream input = own.getInputStream();
            input.mark(4096);

            //Reusable stream header parsers
            ApproStreamVideoHeader VH = new ApproStreamVideoHeader();
            ApproStreamAudioHeader AH = new ApproStreamAudioHeader();

            // tag 0: waiting for HTTP response header, 1: parsing frames, 2: waiting for the rest of a frame
            // A stopped thread ends here even when a new start has set the flag again.
            while(_bIsPlaying && _threadStreamSource == Thread.currentThread()){
                // Blocks until data arrives; -1 means the server closed the stream and is reported
                // as a connection error.
                int size = input.read(buff);

                if(size < 0){
                    _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
                    break;
                }
                if(size <= 0){
                    try {
                        LogEx.i(TAG, "Live wait for more data.");
                        Thread.sleep(100);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }


                if(tag == READ_TAG_HTTP_HEADERS) {
                    // When appendData reports false the chunk just read is dropped and the loop
                    // reads again.
                    if (!ringBuff.appendData(buff, size)) {
                        continue;
                    }

                    //find header
                    int nPos = ringBuff.findMatch(CRLF_CRLF_LIVE);
                    if (nPos != -1) {   //check header is valid or not
                        byte[] abyHeader = ringBuff.subdataWithRange(0, (nPos+4));

                        //retrieve status line
                        String[] statusLine = getStatusLine(abyHeader);
                        // A null status line is let through; any status not containing "200" ends
                        // the stream with no listener callback.
                        if (statusLine != null && !statusLine[1].contains("200")) {
                            ringBuff.clearData();
                            LogEx.i(TAG, "Live connection status is not 200 OK.");
                            return false;
                        }

                        // skip end of header
                        byte[] remainedData = ringBuff.subdataWithRange((nPos+4), ringBuff.length());
                        ringBuff.clearData();
                        ringBuff.appendData(remainedData, remainedData.length);
                        tag = READ_TAG_PAYLOAD_HEADER;
                        continue;
                    }
                    else {
                        // Without a header terminator the buffer is not allowed to grow past
                        // MAX_FRAME_SIZE.
                        if (ringBuff.length() > MAX_FRAME_SIZE) {
                            ringBuff.clearData();
                            LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
                            return false;
                        }
                    }
                }
                else if(tag == READ_TAG_PAYLOAD_HEADER) {
                    if(ringBuff.appendData(buff, size)) {
                        // Parses as many complete frames as are buffered before reading again.
                        loop:
                        while (true) {
                            int nTotalLen = ringBuff.length();
                            // The first 8 bytes are a 4-byte type and a 4-byte header length, both
                            // needed before anything else can be checked.
                            if (nTotalLen < 8) break loop;

                            //parse type (little-endian)
                            byte [] abyType = ringBuff.subdataWithRange(0, 4);
                            // Little-endian: bytes 01 00 00 00 give 1, and length bytes 80 00 00
                            // 00 give 128.
                            int Type = ((abyType[3]&0xFF) << 24) + ((abyType[2]&0xFF) << 16) + ((abyType[1]&0xFF) << 8) + (abyType[0]&0xFF);

                            //parse header length (little-endian)
                            byte [] abyHeaderLen = ringBuff.subdataWithRange(4, 8);
                            int headerLen = ((abyHeaderLen[3]&0xFF) << 24) + ((abyHeaderLen[2]&0xFF) << 16) + ((abyHeaderLen[1]&0xFF) << 8) + (abyHeaderLen[0]&0xFF);

                            //Make sure at least 128 bytes of video data are buffered.
                            if (Type == ApproStreamVideoHeader._STREAM_VIDEO) {
                                if (nTotalLen < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH)
                                    break loop;
                            } else if (Type == ApproStreamAudioHeader._STREAM_AUDIO) {
                                //Make sure at least 48 bytes of audio data are buffered.
                                if (nTotalLen < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH)
                                    break loop;
                            } else {
                                LogEx.i(TAG, String.format(Locale.US, "Live received unknown streaming type:%d", Type));
                                return false;
                            }

                            // The header length must cover at least the 8 bytes already read and
                            // fit in the buffer; any other type or length aborts the stream.
                            if (headerLen < 8 || headerLen > MAX_FRAME_SIZE) {
                                LogEx.i(TAG, String.format(Locale.US, "Live received invalid header length:%d", headerLen));
                                return false;
                            }
                            if (nTotalLen < headerLen)
                                break loop;

                            //Get header
                            byte[] abyHeader = ringBuff.subdataWithRange(0, headerLen);
                            int nDataOffset = headerLen;

                            //Get Remainder Length
                            int nRemainderLen = ringBuff.length() - nDataOffset;

                            //Parse payload length
                            int payloadLen = 0;
                            int streamType = 0;
                            if (Type == ApproStreamVideoHeader._STREAM_VIDEO) {
                                VH.setHeader(abyHeader);
                                payloadLen = (int) VH.lDataLength;
                                streamType = 0;
                            } else if (Type == ApproStreamAudioHeader._STREAM_AUDIO) {
                                AH.setHeader(abyHeader);
                                payloadLen = (int) AH.lDataLength;
                                streamType = 1;
                            }
                            // Written as a subtraction so header plus payload cannot overflow int;
                            // since headerLen is at most MAX_FRAME_SIZE the right side is never
                            // negative.
                            if (payloadLen < 0 || payloadLen > MAX_FRAME_SIZE - headerLen) {
                                LogEx.i(TAG, String.format(Locale.US, "Live received invalid payload length:%d", payloadLen));
                                return false;
                            }
                            //Check enough bytes will be received?
                            if (nRemainderLen < payloadLen) {
                                tag = READ_TAG_PAYLOAD;
                                break loop;
                            }

                            //Get Remainder Data
                            byte[] dst = ringBuff.subdataWithRange(nDataOffset, (nDataOffset + payloadLen));
                            nDataOffset += payloadLen;

                            if (dst != null) {
                                // The last argument is true for audio frames and false for video
                                // frames.
                                OnReceiveData(dst, abyHeader, streamType == 1);
                            }

                            //skip Video/Audio
                            byte[] res = ringBuff.subdataWithRange(nDataOffset, ringBuff.length());
                            ringBuff.clearData();
                            ringBuff.appendData(res, res.length);
                        }
                    }
                }
                else if(tag == READ_TAG_PAYLOAD) {
                    // While waiting, each new chunk re-parses the frame at the buffer start from
                    // scratch; continue keeps this state until the whole frame is present.
                    if(ringBuff.appendData(buff, size)) {
                        int nTotalLen = ringBuff.length();
                        if (nTotalLen < 8) {
                            tag = READ_TAG_PAYLOAD_HEADER;
                            continue;
                        }

                        //parse type (little-endian)
                        byte[] abyType = ringBuff.subdataWithRange(0, 4);
                        int Type = ((abyType[3] & 0xFF) << 24) + ((abyType[2] & 0xFF) << 16) + ((abyType[1] & 0xFF) << 8) + (abyType[0] & 0xFF);

                        //parse header length (little-endian)
                        byte[] abyHeaderLen = ringBuff.subdataWithRange(4, 8);
                        int headerLen = ((abyHeaderLen[3] & 0xFF) << 24) + ((abyHeaderLen[2] & 0xFF) << 16) + ((abyHeaderLen[1] & 0xFF) << 8) + (abyHeaderLen[0] & 0xFF);

                        //Make sure at least 128 bytes of video data are buffered.
                        if (Type == ApproStreamVideoHeader._STREAM_VIDEO) {
                            if (nTotalLen < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH)
                                continue;
                        } else if (Type == ApproStreamAudioHeader._STREAM_AUDIO) {
                            //Make sure at least 48 bytes of audio data are buffered.
                            if (nTotalLen < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH){
                                continue;
                            }
                        } else {
                            LogEx.i(TAG, String.format(Locale.US, "Live unknown streaming type:%d", Type));
                            return false;
                        }

                        if (headerLen < 8 || headerLen > MAX_FRAME_SIZE) {
                            LogEx.i(TAG, String.format(Locale.US, "Live invalid header length:%d", headerLen));
                            return false;
                        }
                        if (nTotalLen < headerLen) {
                            continue;
                        }

                        //Get header
                        byte[] abyHeader = ringBuff.subdataWithRange(0, headerLen);
                        int nDataOffset = headerLen;

                        //Get Remainder Length
                        int nRemainderLen = ringBuff.length() - nDataOffset;

                        //Parse payload length
                        int payloadLen = 0;
                        int streamType = 0;
                        if (Type == ApproStreamVideoHeader._STREAM_VIDEO) {
                            VH.setHeader(abyHeader);
                            payloadLen = (int) VH.lDataLength;
                            streamType = 0;
                        } else if (Type == ApproStreamAudioHeader._STREAM_AUDIO) {
                            AH.setHeader(abyHeader);
                            payloadLen = (int) AH.lDataLength;
                            streamType = 1;
                        }
                        if (payloadLen < 0 || payloadLen > MAX_FRAME_SIZE - headerLen) {
                            LogEx.i(TAG, String.format(Locale.US, "Live invalid payload length:%d", payloadLen));
                            return false;
                        }
                        //Check enough bytes will be received?
                        if(nRemainderLen < payloadLen) {
                            continue;
                        }

                        //Get Remainder Data
                        byte[] dst = ringBuff.subdataWithRange(nDataOffset, (nDataOffset + payloadLen));
                        nDataOffset += payloadLen;

                        if (dst != null) {
                            OnReceiveData(dst, abyHeader, streamType == 1);
                        }

                        //skip Video/Audio
                        byte[] res = ringBuff.subdataWithRange(nDataOffset, ringBuff.length());
                        ringBuff.clearData();
                        ringBuff.appendData(res, res.length);
                        // Only one frame is taken in this state; any further complete frames
                        // already buffered are parsed after the next read.
                        tag = READ_TAG_PAYLOAD_HEADER;
                    }
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // A worker that was stopped or replaced does not report the error its closed socket
            // caused.
            if(_threadStreamSource == Thread.currentThread()) // not stopped
                _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
            // Every connection failure returns true; run() only logs on that result.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if(_threadStreamSource == Thread.currentThread()) // not stopped
                _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
            return true;
        }
        finally {
            LogEx.i(TAG,"Appro322L_Live is leaving...");
            // Runs on every exit, including the false returns on bad data, so the socket never
            // outlives the worker.
            if(own != null) {
                try {
                    own.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public void run() {
        //Obtain live id
        String liveId = doGetID();
        // Without an ID the worker reports the failure and ends before the timer is scheduled or a
        // socket is opened.
        if(liveId == null) {
            _listener.mediaPlayRequestStatus(-1, null, null, ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed);
            return ;
        }
        setLiveID(liveId);

        // stopStream may already have nulled these; schedule throws IllegalStateException on a
        // cancelled timer or task, which is caught here.
        if(_timer != null && _mainIDTask != null) {
            //Run timer
            try {
                // The first keep-alive runs one interval after scheduling and then repeats at that
                // interval.
                _timer.schedule(_mainIDTask, MAINTAIN_TIMER_INTERVAL, MAINTAIN_TIMER_INTERVAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Run socket
        if(sendLiveRequest()) {
            //connection ended, its socket closed
            LogEx.i(TAG,"Leaving Appro312L_LiveClient.");
        }
    }
}
