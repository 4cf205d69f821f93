/*
 * Static-only helper that Base64-encodes "name:passwd", using cvtTable as the 64-symbol alphabet
 * and '=' as padding.
 */
package com.calbevo.lib.web.request;

public class BasicAuth {

	private BasicAuth() {}

	private static byte[] cvtTable = { 
		(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', 
		(byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
		(byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
		(byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
		(byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
		(byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
		(byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
		(byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
		(byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
		(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
		(byte) '8', (byte) '9', (byte) '+', (byte) '/' 
	};
	public static String encode(String name, String passwd){
		
		// getBytes() uses the platform default charset; null arguments become the text "null"
		// through concatenation.
		byte [] input = (name+":"+passwd).getBytes();
		// Four output characters for every started group of three input bytes
		byte [] output = new byte[((input.length+2)/3)*4];
		int ridx = 0, chunk, left;

		// Each step packs up to three bytes into a 24-bit chunk and emits four 6-bit table
		// indexes. A 4-byte input gives ((4+2)/3)*4 = 8 output bytes: one full group, then left ==
		// 1 gives two symbols and "==".
		for(int i = 0; i < input.length; i+=3) {
			
			left = input.length - i;
			if (left > 2) {
				// The & 0xFF masks stop negative (non-ASCII) bytes from sign-extending into the
				// higher bits.
				chunk = (input[i] & 0xFF) << 16 | (input[i+1] & 0xFF) << 8 | (input[i+2] & 0xFF);
				output[ridx++] = cvtTable[ (chunk & 0x00FC0000) >> 18 ];
				output[ridx++] = cvtTable[ (chunk & 0x0003F000) >> 12 ];
				output[ridx++] = cvtTable[ (chunk & 0x00000FC0) >> 6 ];
				output[ridx++] = cvtTable[ (chunk & 0x0000003F) ];
			} else if (left == 2) {
				chunk = (input[i] & 0xFF) << 16 | (input[i+1] & 0xFF) << 8;
				output[ridx++] = cvtTable[ (chunk & 0x00FC0000) >> 18 ];
				output[ridx++] = cvtTable[ (chunk & 0x0003F000) >> 12 ];
				output[ridx++] = cvtTable[ (chunk & 0x00000FC0) >> 6 ];
				output[ridx++] = (byte) '=';
			} else {
				chunk = (input[i] & 0xFF) << 16;
				output[ridx++] = cvtTable[ (chunk & 0x00FC0000) >> 18 ];
				output[ridx++] = cvtTable[ (chunk & 0x0003F000) >> 12 ];
				output[ridx++] = (byte) '=';
				output[ridx++] = (byte) '=';
			}
		}
		// The output holds only table symbols and '=', so the default charset decodes it
		// unchanged.
		return new String(output);
	}
}
