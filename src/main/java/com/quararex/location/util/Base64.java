package com.quararex.location.util;

public class Base64 {
	public static byte[] decode(String str, int flags) {
		byte[] input = str.getBytes();
		int len = input.length;
		Base64Decoder decoder = new Base64Decoder(flags, new byte[len*3/4]);

		if (!decoder.process(input, 0, len, true)) {
			throw new IllegalArgumentException("bad base-64");
		}
		// Maybe we got lucky and allocated exactly enough output space.
		if (decoder.outputLength == decoder.output.length) {
			return decoder.output;
		}
		// Need to shorten the array, so allocate a new one of the
		// right size and copy.
		byte[] temp = new byte[decoder.outputLength];
		System.arraycopy(decoder.output, 0, temp, 0, decoder.outputLength); 
		return temp;
	}
	
	public static byte[] encode(byte[] input, int flags) {
		int len = input.length;		  
		Base64Encoder encoder = new Base64Encoder(flags, null);			      
		// Compute the exact length of the array we will produce.
		int output_len = len / 3 * 4;			
		// Account for the tail of the data and the padding bytes, if any.
		if (encoder.doPadding) {
			if (len % 3 > 0) {
				output_len += 4;
			}
		} else {
			switch (len % 3) {
				case 0: break;
				case 1: output_len += 2; break;
				case 2: output_len += 3; break;
			}
		}
		// Account for the newlines, if any.
		if (encoder.doNewline && len > 0) {
			int lines = (len-1)/57 + 1;
			output_len += lines * (encoder.doCr ? 2 : 1);
		}

		encoder.output = new byte[output_len];
		encoder.process(input, 0, input.length, true);
		assert encoder.outputLength == output_len;
		return encoder.output;
	}
	
	private Base64() {}
}
