/*
 * Holds the 48-byte header that comes before an audio frame and fills its fields from a byte
 * buffer. setHeader reads little-endian fields from offset 0 in a fixed order. It reads eight
 * 4-byte values (bytes 0–31), then device id and channel as 2-byte values (32–35), then sample
 * rate, sample bits and checksum as 4-byte values (36–47). That ends exactly at
 * _AUDIO_HEADER_LENGTH. The enum pairs each coding constant with a name, and getType returns the
 * number.
 */
package com.drarano.Mydlink_View_NVR.model;

public class ApproStreamAudioHeader {

	public static final int _STREAM_AUDIO = 0xf9010000;

	/**
	 * setHeader refuses any buffer shorter than this before reading a field.
	 */
	public static final int _AUDIO_HEADER_LENGTH = 48;

	public static final int _AUDIOFMT_G711u = 201; // U Law
	public static final int _AUDIOFMT_G711a = 202; // A Law
	public static final int _AUDIOFMT_G726 = 203;
	public static final int _AUDIOFMT_AAC = 204;
	public static final int _AUDIOFMT_AMR = 205;
	public static final int _AUDIOFMT_PCM = 206;

	/**
	 * Each constant carries its numeric code; for example, AUDIOFMT_AAC.getType() returns 204.
	 */
	public enum AudioFrameType {
		AUDIOFMT_G711u(_AUDIOFMT_G711u), // U Law
		AUDIOFMT_G711a(_AUDIOFMT_G711a), // A Law
		AUDIOFMT_G726(_AUDIOFMT_G726),
		AUDIOFMT_AAC(_AUDIOFMT_AAC),
		AUDIOFMT_AMR(_AUDIOFMT_AMR),
		AUDIOFMT_PCM(_AUDIOFMT_PCM); // Raw data
		final int id;

		AudioFrameType(int id) {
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
	public long lCodingType;

	public int sDevID;
	public int sChannel;

	public long lSampleRate;
	public long lSampleBits;
	public long lDataCheckSum;

	// Parses the little-endian header fields from the start of the buffer.
	public boolean setHeader(byte[] msgBuffer) {
		// On a short buffer this returns false and every field keeps its previous value; bytes
		// after index 47 are never read.
		if (msgBuffer.length < _AUDIO_HEADER_LENGTH) {
			return false;
		}

		// nOffset moves forward one byte per read, so the order of the statements below is the
		// layout; moving or resizing a field shifts every later one.
		int nOffset = 0;
		// The low byte comes first, so bytes 0x30 0x00 0x00 0x00 give 48.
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
		lCodingType = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));

		// Two-byte fields combine only two bytes, giving values from 0 to 65535.
		sDevID = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));

		sChannel = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8));

		lSampleRate = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		lSampleBits = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		lDataCheckSum = ((msgBuffer[nOffset++] & 0xff) | ((msgBuffer[nOffset++] & 0xff) << 8)
				| ((msgBuffer[nOffset++] & 0xff) << 16) | ((msgBuffer[nOffset++] & 0xff) << 24));
		return true;
	}

}
