/*
 * Treats a byte array as a bit set, with bit pos stored in byte pos/8 at bit pos%8, counting from
 * the least significant bit.
 */
package com.drarano.Mydlink_View_NVR;

public class BitArrayBufferEx {
	private final byte[] array;
	private int _size = 0;

	public BitArrayBufferEx(int size) {
		array = new byte[size];
		_size = size;
	}

	public BitArrayBufferEx(final byte[] array) {
		// Wraps the caller's array without copying it, so bit changes show through both
		// references.
		this.array = array;
		_size = array.length;
	}

	/**
	 * Example: pos 11 touches byte 1 with mask 1<<3 = 0x08; a pos at or beyond size*8 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setBit(final int pos, final boolean value) {
		if (value)
			array[pos / 8] |= 1 << (pos % 8);
		else
			array[pos / 8] &= ~(1 << (pos % 8));
	}

	public boolean isBitSet(final int pos) {
		return (array[pos / 8] >> (pos % 8) & 1) == 1;
	}

	public void resetBits() {
		for (int i = 0; i < _size; i++) {
			array[i] = 0;
		}
	}
}
