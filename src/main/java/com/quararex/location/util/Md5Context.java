/*
 * Holds a running digest's buffer, chaining values and length. The copy constructor copies all
 * three into the arrays this object already owns, so the copy can advance without changing the
 * source.
 */
package com.quararex.location.util;

class Md5Context {
	byte[] buffer = new byte[64]; /* Accumulation buffer */
	int[] state = new int[4]; /* Current chaining values */
	long count = 0; /* Message length */
	
	public Md5Context() {
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}
	
	public Md5Context(Md5Context other) {
		this();
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = other.buffer[i];
		}

		for (int i = 0; i < state.length; i++) {
			state[i] = other.state[i];
		}

		count = other.count;
	}
}
