/*
 * Holds the 128-byte header that comes before a video frame and fills its fields from a byte
 * buffer. setHeader reads little-endian fields from offset 0 in a fixed order. It reads seven
 * 4-byte values (bytes 0–27), then six 2-byte local date and time parts (28–39) and a 4-byte name
 * format (40–43). Next come a 64-byte name (44–107), then coding type, device id, width, height,
 * play speed, alarm status and checksum (108–127). The enum pairs each coding constant with a
 * name, and getType returns the number.
 */
package com.drarano.Mydlink_View_NVR.model;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ApproStreamVideoHeader {

	public static final int _STREAM_VIDEO = 0xf3010000;

	/**
	 * setHeader refuses anything shorter; the fields below use exactly these 128 bytes.
	 */
	public static final int _VIDEO_HEADER_LENGTH = 128;

	public static final int _VIDEOFMT_MPEG4I = 101;
	public static final int _VIDEOFMT_MPEG4P = 102;
	public static final int _VIDEOFMT_MPEG4B = 103;
	public static final int _VIDEOFMT_H264I = 104;
	public static final int _VIDEOFMT_H264P = 105;
	public static final int _VIDEOFMT_JPEG = 106;

	/**
	 * Each constant carries its numeric code; for example, VIDEOFMT_H264I.getType() returns 104.
	 */
	public enum VideoFrameType {
		VIDEOFMT_MPEG4I(_VIDEOFMT_MPEG4I),
		VIDEOFMT_MPEG4P(_VIDEOFMT_MPEG4P),
		VIDEOFMT_MPEG4B(_VIDEOFMT_MPEG4B),
		VIDEOFMT_H264I(_VIDEOFMT_H264I),
		VIDEOFMT_H264P(_VIDEOFMT_H264P),
		VIDEOFMT_JPEG(_VIDEOFMT_JPEG);

		final int id;

		VideoFrameType(int id) {
			this.id = id;
		}

		public int getType() {
			return id;
		}
	};

	public long lHdrID;
	public long lHdrLength;
	public long lDataLength;
	public long lSequenceNumber;

	public long lStatus;
	public long lTimeSec;
	public long lTimeUSec;

	public int sLocalYear;
	public int sLocalMonth;
	public int sLocalDay;
	public int sLocalHour;
	public int sLocalMinute;
	public int sLocalSecond;

	public long lNameFmt;
	public String strName;
	public long lCodingType;

	public int sDevID;
	public int sWidth;
	public int sHeight;
	public long lPlaySpeed;
	public int sAlarmStatus;
	public long lDataheckSum; // data checksum

	// Parses the little-endian header fields from the start of the buffer.
	public boolean setHeader(byte[] msgBuffer) {

		// On a short buffer this returns false and the fields keep their previous values.
		if (msgBuffer.length < _VIDEO_HEADER_LENGTH) {
			return false;
		}

		// Each read advances nOffset, so statement order defines the layout; adding or widening a
		// field shifts all later offsets, and the total must still equal _VIDEO_HEADER_LENGTH.
		int nOffset = 0;
		lHdrID = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		lHdrLength = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		lDataLength = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));

		lSequenceNumber = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		lStatus = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		lTimeSec = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		lTimeUSec = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));

		// Each date or time part is a 2-byte little-endian value; bytes 0x0C 0x00 read as 12.
		sLocalYear = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));
		sLocalMonth = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));
		sLocalDay = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));
		sLocalHour = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));
		sLocalMinute = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));
		sLocalSecond = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));

		lNameFmt = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));

		try {
			// The name always takes the 64 bytes starting at offset 44, decoded as UTF-8, so any
			// padding bytes in that span stay in strName.
			strName = new String(Arrays.copyOfRange(msgBuffer, nOffset, nOffset + 64), "utf-8");
			nOffset += 64;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// After the 64-byte name, nOffset is 108 here.
		lCodingType = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));

		sDevID = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));
		// Width and height are 2-byte values; for example, bytes 0x80 0x07 read as 1920.
		sWidth = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));
		sHeight = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));

		lPlaySpeed = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));

		sAlarmStatus = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));
		lDataheckSum = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		return true;
	}
}
