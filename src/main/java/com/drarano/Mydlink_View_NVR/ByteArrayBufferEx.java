/*
 * Byte accumulator with a fixed capacity, built on Apache's ByteArrayBuffer. Appends that would
 * push the length past the constructor's size are refused, so the buffer never grows beyond it.
 * findMatch scans the buffered bytes for a byte sequence.
 */
package com.drarano.Mydlink_View_NVR;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class ByteArrayBufferEx {
	private ByteArrayBuffer _buff = null;
	private int _size = 0;

	public ByteArrayBufferEx(int size) {
		_size = size;
		_buff = new ByteArrayBuffer(size);
	}

	/**
	 * Encodes with the platform default charset. Returns false and appends nothing if the bytes
	 * would not fit.
	 */
	public boolean appendData(String strData) {
		boolean bAppend = false;
		byte[] byteData = strData.getBytes();
		int nLen = byteData.length;
		if (_buff.length() + nLen <= _size) {
			_buff.append(byteData, 0, nLen);
			bAppend = true;
		}
		return bAppend;
	}

	public boolean appendData(byte[] byteData, int nLen) {
		boolean bAppend = false;
		if (nLen > 0 && _buff.length() + nLen <= _size) {
			_buff.append(byteData, 0, nLen);
			bAppend = true;
		}
		return bAppend;
	}

	public byte[] subdataWithAll() {
		return _buff.toByteArray();
	}

	/**
	 * Returns bytes nStart inclusive to nEnd exclusive, or null for a reversed or overlong range.
	 * For example, on 10 bytes, (2,5) gives 3 bytes.
	 */
	public byte[] subdataWithRange(int nStart, int nEnd) {
		byte[] byteData = null;
		if (nStart <= nEnd && nEnd <= _buff.length()) {
			byte[] arry = _buff.toByteArray();
			byteData = Arrays.copyOfRange(arry, nStart, nEnd);
		}
		return byteData;
	}

	/**
	 * Returns the start of the first occurrence of byteTarget, or -1. Example: for {2,3} in
	 * {1,2,2,3}, the mismatch at index 2 restarts the scan at index 2, which then matches, so the
	 * result is 2.
	 */
	public int findMatch(byte[] byteTarget) {
		int nPos = -1;
		int i = 0, j = 0;
		int nSource = 0, nMatch = 0;
		if (byteTarget != null) {
			byte[] byteSource = this.subdataWithAll();
			nMatch = byteTarget[i];
			for (; i < byteSource.length; i++) {
				nSource = byteSource[i];
				if (nMatch == nSource) {
					if (j == 0) {
						nPos = i;
					}
					j++;
					if (j == byteTarget.length) {
						break;
					}
					nMatch = byteTarget[j];
				}
				else {
					if (j > 0) {
						i = nPos;// the next try starts one byte after the last start
					}
					nPos = -1;
					j = 0;
					nMatch = byteTarget[j];
				}
			}
			// A scan that ends partway through a match leaves nPos at that partial start, so it is
			// cleared here.
			if (j != byteTarget.length) {
				nPos= -1;
			}
		}
		return nPos;
	}

	public int length() {
		return _buff.length();
	}

	public void clearData(){
		_buff.clear();
	}
}
