/*
 * Plays a live audio/video stream from a device on a background thread. Each run logs in over
 * HTTP, fetches a live ID and opens a raw socket with a GET for the profile stream, with optional
 * Basic auth. The reply's HTTP header is read up to CRLF_CRLF_LIVE. After it come packets, each
 * with an 8-byte little-endian type and header-length prefix, a video or audio header giving the
 * payload length, then the payload, handed to OnReceiveData. startStream must create the timer and
 * task before connect starts the thread, which schedules the task once the ID is known. stopStream
 * cancels both and disconnect stops the thread.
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

public class Appro202L_LiveClient extends StreamSource implements Runnable {
	public static final String TAG = "Appro202L_LiveClient";

	/**
	 * Set by connect and cleared by disconnect; together with the thread field it keeps the
	 * receive loop running.
	 */
	private volatile boolean _bIsPlaying = false;

	// The socket of the newest live thread, so that disconnect can close it; each thread closes its own.
	private volatile Socket socket = null;

	/**
	 * Compared with Thread.currentThread() so an old thread can tell it has been replaced or
	 * stopped.
	 */
	private volatile Thread _threadStreamSource = null;
	/**
	 * Created in startStream as a daemon timer, so it never keeps the process alive; run schedules
	 * the keep-alive task on it.
	 */
	private volatile Timer _timer = null;
	private volatile MaintainLiveIDTask _mainIDTask = null;

	/**
	 * Written by run once doGetID succeeds, then read by the keep-alive task and by the stream
	 * request URL.
	 */
	private volatile String _liveID = null;

	synchronized public void setLiveID(String id) {
		_liveID = id;
	}

	synchronized public String getLiveID() {
		return _liveID;
	}

	@Override
	public void startStream() {

		LogEx.i(TAG, "Live startStream()");

		// A cancelled Timer and TimerTask cannot be scheduled again, so stopStream nulls both and
		// the next start builds fresh ones.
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

		// Only one live thread runs per instance until disconnect clears the flag.
		if (!_bIsPlaying) {
			_bIsPlaying = true;

			_threadStreamSource = new Thread(this);
			_threadStreamSource.start();
		}
	}

	@Override
	public void disconnect() {
		if (_threadStreamSource != null) {
			// Clearing the flag and the thread ends the receive loop on its next pass, interrupt wakes
			// the sleeps and closing the socket wakes a blocked read.
			_bIsPlaying = false;
			_threadStreamSource.interrupt();
			_threadStreamSource = null;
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
	 * Runs on the timer thread every MAINTAIN_TIMER_INTERVAL after an equal first delay, sending
	 * live/getid with the current ID; the response is ignored.
	 */
	private class MaintainLiveIDTask extends TimerTask {
		@Override
		public void run() {

			String strUrl = String.format("live/getid?id=%s", getLiveID());
			httpRequest(getIP(), getPort(), strUrl, null);

			LogEx.i(TAG, "Maintain called.");
		}
	}

	/**
	 * Returns the live ID, or null when login or the ID request fails.
	 */
	public String doGetID() {

		String response = null;
		int retry = 3;
		String id = null;

		// The body runs at most three times: retry goes 3→2 on the first check, so the log reads
		// "1th", then "2th", then "3th". A reply of "1" ends the loop; any other reply waits 3 s,
		// including after the last try.
		while (0 < retry--) {
			LogEx.i(TAG,
					String.format(Locale.US, "Live %dth connecting...", 3
							- retry));
			response = httpRequest(getIP(), getPort(), "config/login", "login");

			if (response.compareTo("1") == 0) {
				break;
			} else {
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Only "0" or the failure string stop the ID request here, so a reply that never equalled
		// "1" still leads to a getid call.
		if (!"0".equals(response) && !"Http Request Failed.".equals(response)) {
			id = httpRequest(getIP(), getPort(), "live/getid", "id");

			if ("Http Request Failed.".equals(id)) {
				id = null;
			}
		}

		return id;
	}

	/**
	 * Returns true only when the receive loop ends because the stream was stopped or replaced. The
	 * device closing the stream, a non-200 status, malformed packets or an IOException all give
	 * false. The finally block always closes this call's socket.
	 */
	public boolean sendLiveRequest() {
		LogEx.i(TAG, "Appro202L_Live is starting...");

		// This thread's own socket: a newer thread may replace the field meanwhile.
		Socket own = null;
		try {
			InetAddress serverAddr = InetAddress.getByName(getIP());
			SocketAddress sockaddr = new InetSocketAddress(serverAddr,
					getPort());

			// The field is set before connecting so that disconnect can close the socket during
			// the 5-second connect timeout.
			socket = own = new Socket();
			own.connect(sockaddr, 5000);

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					own.getOutputStream()));

			String action = String.format(
					"/live/mav/nvrprofilestream?id=%s&avdevid=1,1,1,1&profile=1", getLiveID());
			String url = String.format("GET %s HTTP/1.1\r\n", action);
			bw.write(new String(url.getBytes(), "UTF-8"));
			bw.flush();

			String hostHeader = String.format("Host: %s\r\n", getIP());
			String useAgentHeader = "User-Agent: MyHttpClient 1.0\r\n";
			String authenticationHeader = null;

			// Credentials are sent only when both user and password are non-empty; NO_WRAP keeps
			// the Base64 text on one header line.
			if (!getUser().isEmpty() && !getPWD().isEmpty()) {
				String authentication = String.format(Locale.US, "%s:%s",
						getUser(), getPWD());
				String base64Authentication = Base64.encodeToString(
						authentication.getBytes(), Base64.NO_WRAP);

				authenticationHeader = "Authorization: Basic "
						+ base64Authentication + "\r\n";
			}

			String connectionHeader = "Connection: keep-alive\r\n";
			String req;
			if (authenticationHeader != null) {
				req = String.format(Locale.US, "%s%s%s%s\r\n\r\n", hostHeader,
						useAgentHeader, authenticationHeader, connectionHeader);
			} else {
				req = String.format(Locale.US, "%s%s%s\r\n\r\n", hostHeader,
						useAgentHeader, connectionHeader);
			}

			bw.write(new String(req.getBytes(), "UTF-8"));
			bw.flush();

			// Socket options are set after the request is written, just before reading begins.
			own.setReceiveBufferSize(4096);
			own.setKeepAlive(true);

			// open data stream
			int sRecvStatusNormal = 0x00;
			int sRecvStatusImage = 0x01;
			int sRecvStatusSeeking = 0x02;

			int status = sRecvStatusNormal;
			int flag_pos = 0;

			// Holds received bytes that are not yet consumed; each parsed packet is cut from its
			// front and the remainder is appended back.
			ByteArrayBufferEx ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
			byte[] buff = new byte[4096];

			InputStream istream = own.getInputStream();
			istream.mark(4096);

			// Both header objects are reused for every packet; setHeader refills them from the raw
			// header bytes.
			ApproStreamVideoHeader tmpVideoHeader = new ApproStreamVideoHeader();
			ApproStreamAudioHeader tmpAudioHeader = new ApproStreamAudioHeader();

			// A stopped thread ends here even when a new start has set the flag again.
			while (_bIsPlaying && _threadStreamSource == Thread.currentThread()) {
				int recvLen = istream.read(buff);
				// -1: the device closed the stream, which ends the session.
				if (recvLen < 0) {
					return false;
				}
				// A read of 0 counts as no data yet; the loop sleeps 100 ms and reads again while
				// playing.
				if (recvLen <= 0) {

					try {
						LogEx.i(TAG, "Live wait for more data.");
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}

				if (status == sRecvStatusNormal) {

					// When appendData reports false, the chunk just read is skipped and the next
					// read follows.
					if (ringBuff.appendData(buff, recvLen) == false) {
						continue;
					}

					// Looking for header end
					flag_pos = ringBuff
							.findMatch(CRLF_CRLF_LIVE);

					// No header end yet: keep buffering, but give up once more than MAX_FRAME_SIZE
					// bytes arrive without one.
					if (-1 == flag_pos) {
						if (ringBuff.length() > MAX_FRAME_SIZE) {
							ringBuff.clearData();
							LogEx.i(TAG,
									"Live ringBuff.length() > MAX_FRAME_SIZE");
							return false;
						}
					} else {

						// Check HTTP status code
						flag_pos += 4;
						byte[] tmpHead = ringBuff.subdataWithRange(0, flag_pos);
						String[] tempHttpStatusLine = getStatusLine(tmpHead);

						if ((tempHttpStatusLine != null)
								&& (!tempHttpStatusLine[1].contains("200"))) {
							ringBuff.clearData();
							LogEx.i(TAG, "Live connection status is not 200 OK.");
							return false;
						}

						// Start is reported once the status is known to be 200.
						_listener
								.mediaPlayRequestStatus(
										-1,
										null, null,
										ApproClientDefines.ApproMediaPlayStatus.Status_Live_Success_And_Start);

						// HTTP header ends
						byte[] tmpByteArray = ringBuff
								.subdataWithRange(flag_pos,
										ringBuff.length());
						// Bytes after the header may already hold packet data, so they are kept as
						// the start of the buffer.
						ringBuff.clearData();

						ringBuff.appendData(tmpByteArray, tmpByteArray.length);

						status = sRecvStatusImage;
					}

				} else if (status == sRecvStatusImage) {

					if (ringBuff.appendData(buff, recvLen) == false) {
						continue;
					}

					// 0 = video, 1 = audio
					int streamType = 0;

					// Parses packets from the front of the buffer until one is incomplete, so one
					// read may yield several frames.
					while (true) {
						int currentSize = ringBuff.length();

						// 4 bytes type + 4 bytes header length
						if (currentSize < 8) {
							break;
						}

						byte[] tmpByteLength = ringBuff.subdataWithRange(0, 4);
						// Little-endian: bytes 10 00 00 00 give 16, and the header-length bytes 28
						// 00 00 00 give 40.
						int type = ((tmpByteLength[0] & 0x000000FF) << 0)
								+ ((tmpByteLength[1] & 0x000000FF) << 8)
								+ ((tmpByteLength[2] & 0x000000FF) << 16)
								+ ((tmpByteLength[3] & 0x000000FF) << 24);
						tmpByteLength = ringBuff.subdataWithRange(4, 8);
						int headerLength = ((tmpByteLength[0] & 0x000000FF) << 0)
								+ ((tmpByteLength[1] & 0x000000FF) << 8)
								+ ((tmpByteLength[2] & 0x000000FF) << 16)
								+ ((tmpByteLength[3] & 0x000000FF) << 24);

						// -218038272: video header, -117374976: audio header
						if (type == ApproStreamVideoHeader._STREAM_VIDEO) {
							if (currentSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
								break;
							}

						} else if (type == ApproStreamAudioHeader._STREAM_AUDIO) {
							if (currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
								break;
							}
						} else {
							LogEx.i(TAG,
									String.format(
											Locale.US,
											"Live received unknown streaming type:%d",
											type));
							return false;
						}

						// Rejects lengths shorter than the 8-byte prefix or longer than a frame,
						// so the ranges taken below stay within bounds.
						if (headerLength < 8 || headerLength > MAX_FRAME_SIZE) {
							LogEx.i(TAG,
									String.format(
											Locale.US,
											"Live received invalid header length:%d",
											headerLength));
							return false;
						}

						if (currentSize < headerLength) {
							break;
						}

						byte[] tmpHeaderData = ringBuff.subdataWithRange(0, headerLength);

						int readLen = headerLength;
						int leftLen = ringBuff.length() - readLen;

						// Get the length of frame
						int imageLen = 0;
						if (type == ApproStreamVideoHeader._STREAM_VIDEO) {

							tmpVideoHeader.setHeader(tmpHeaderData);
							imageLen = (int) tmpVideoHeader.lDataLength;
							streamType = 0;

						} else if (type == ApproStreamAudioHeader._STREAM_AUDIO) {

							tmpAudioHeader.setHeader(tmpHeaderData);
							imageLen = (int) tmpAudioHeader.lDataLength;
							streamType = 1;
						}

						// The long cast keeps the sum from wrapping: headerLength 40 plus imageLen
						// 2147483640 compares as a large positive number instead of a negative
						// int.
						if (imageLen < 0 || (long) headerLength + imageLen > MAX_FRAME_SIZE) {
							LogEx.i(TAG,
									String.format(
											Locale.US,
											"Live received invalid frame length:%d",
											imageLen));
							return false;
						}

						// Payload not fully received: switch to Seeking and wait for more reads,
						// leaving the buffer untouched.
						if (leftLen < imageLen) {
							status = sRecvStatusSeeking;
							break;
						}

						// Example: headerLength 40, imageLen 1000, buffer 1100 bytes; the payload
						// is bytes 40..1040 and the last 60 bytes stay buffered for the next
						// packet.
						byte[] tmpByteData = ringBuff.subdataWithRange(readLen,
								readLen + imageLen);
						readLen += imageLen;

						// Send to player
						if (null != tmpByteData) {
							// The third argument is true for audio packets and false for video.
							OnReceiveData(tmpByteData, tmpHeaderData,
									streamType == 1 ? true
											: false);
						}

						// Done, prepare to receive next image
						byte[] tmpByteArray = ringBuff.subdataWithRange(readLen,
								ringBuff.length());
						ringBuff.clearData();

						ringBuff.appendData(tmpByteArray, tmpByteArray.length);
						leftLen = ringBuff.length();
					}

				} else if (status == sRecvStatusSeeking) {

					// Seeking parses at most one packet after each read. Any other whole packets
					// left in the buffer wait until a read in Image state.
					if (ringBuff.appendData(buff, recvLen) == false) {
						continue;
					}

					// 0 = video, 1 = audio
					int steamType = 0;

					int currentSize = ringBuff.length();

					// Fewer than 8 bytes means the partial packet is gone, so parsing goes back to
					// Image state.
					if (currentSize < 8) {
						status = sRecvStatusImage;
						continue;
					}

					byte[] tmpByteLength = ringBuff.subdataWithRange(0, 4);
					int type = ((tmpByteLength[0] & 0x000000FF) << 0)
							+ ((tmpByteLength[1] & 0x000000FF) << 8)
							+ ((tmpByteLength[2] & 0x000000FF) << 16)
							+ ((tmpByteLength[3] & 0x000000FF) << 24);
					tmpByteLength = ringBuff.subdataWithRange(4, 8);
					int headerLength = ((tmpByteLength[0] & 0x000000FF) << 0)
							+ ((tmpByteLength[1] & 0x000000FF) << 8)
							+ ((tmpByteLength[2] & 0x000000FF) << 16)
							+ ((tmpByteLength[3] & 0x000000FF) << 24);

					if (type == ApproStreamVideoHeader._STREAM_VIDEO) {
						if (currentSize < ApproStreamVideoHeader._VIDEO_HEADER_LENGTH) {
							// Each continue here leaves the state as Seeking, so the same packet
							// is tried again after the next read.
							continue;
						}
					} else if (type == ApproStreamAudioHeader._STREAM_AUDIO) {
						if (currentSize < ApproStreamAudioHeader._AUDIO_HEADER_LENGTH) {
							continue;
						}
					} else {
						LogEx.i(TAG,
								String.format(Locale.US,
										"Live unknown streaming type:%d", type));
						return false;
					}

					if (headerLength < 8 || headerLength > MAX_FRAME_SIZE) {
						LogEx.i(TAG,
								String.format(Locale.US,
										"Live invalid header length:%d", headerLength));
						return false;
					}

					if (currentSize < headerLength) {
						continue;
					}

					byte[] tmpHeaderData = ringBuff.subdataWithRange(0, headerLength);

					int readLen = headerLength;
					int leftLen = ringBuff.length() - readLen;

					// Get the length of frame
					int imageLen = 0;
					if (type == ApproStreamVideoHeader._STREAM_VIDEO) {

						tmpVideoHeader.setHeader(tmpHeaderData);
						imageLen = (int) tmpVideoHeader.lDataLength;
						steamType = 0;

					} else if (type == ApproStreamAudioHeader._STREAM_AUDIO) {

						tmpAudioHeader.setHeader(tmpHeaderData);
						imageLen = (int) tmpAudioHeader.lDataLength;
						steamType = 1;
					}

					if (imageLen < 0 || (long) headerLength + imageLen > MAX_FRAME_SIZE) {
						LogEx.i(TAG,
								String.format(Locale.US,
										"Live invalid frame length:%d", imageLen));
						return false;
					}

					if (leftLen < imageLen) {
						status = sRecvStatusSeeking;
						continue;
					}

					byte[] tmpByteData = ringBuff.subdataWithRange(readLen, readLen
							+ imageLen);
					readLen += imageLen;

					// Send to player
					if (null != tmpByteData) {
						OnReceiveData(tmpByteData, tmpHeaderData,
								steamType == 1 ? true
										: false);
					}

					// Done, prepare to receive next image
					byte[] tmpByteArray = ringBuff.subdataWithRange(readLen,
							ringBuff.length());
					ringBuff.clearData();

					ringBuff.appendData(tmpByteArray, tmpByteArray.length);

					// With the pending packet delivered, later reads go back to draining whole
					// packets.
					status = sRecvStatusImage;

					leftLen = ringBuff.length();
				}
			}

			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			LogEx.i(TAG, "Appro202L_Live is leaving...");
			if (own != null) {
				try {
					own.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached only after a caught exception; the finally block has already closed the socket.
		return false;
	}

	@Override
	public void run() {

		// Runs on the thread started by connect; doGetID may block for several seconds while it
		// retries.
		String id = doGetID();

		if (id == null) {
			// tell player getting the live ID failed

			_listener
					.mediaPlayRequestStatus(
							-1,
							null,
							null,
							ApproClientDefines.ApproMediaPlayStatus.Status_Live_Get_ID_Failed);

		} else {
			// start
			setLiveID(id);

			// The timer or task is null when connect is used without startStream or when
			// stopStream has already run. Scheduling a cancelled timer or an already scheduled
			// task throws, which is caught here.
			if (_timer != null && _mainIDTask != null) {
				try {
					_timer.schedule(_mainIDTask,
							MAINTAIN_TIMER_INTERVAL,
							MAINTAIN_TIMER_INTERVAL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			boolean bSuccess = sendLiveRequest();

			// A failure is reported only if this thread is still the current one, so a deliberate
			// stop or restart reports nothing.
			if (bSuccess) {
				LogEx.i(TAG, "Leaving Appro202L_LiveClient.");
			} else if (_threadStreamSource == Thread.currentThread()) {
				// tell player the stream failed, unless it was stopped
				_listener
						.mediaPlayRequestStatus(
								-1,
								null,
								null,
								ApproClientDefines.ApproMediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
			}
		}
	}
}
