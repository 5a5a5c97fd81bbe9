package com.elrilor.garrivan.weather;

import java.util.BitSet;
import java.util.HashMap;

/**
 * Computes a GeoHash from Latitude/Longitude.
 */
public class GeoHash {

	static final char[] alphabet = new char[] {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
		'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm', 
		'n', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 
		'y', 'z'
	};

	static final HashMap charToIndex = new HashMap();

	/**
	 * Bits per coordinate. Thirty each interleave into 60 bits, which fit in a positive long. The
	 * field is static, so all instances share it.
	 */
	private static int precision = 30;

	// Create the map of characters to indices once and for all
	static {
		int index = 0;
		char[] chars = alphabet;
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			charToIndex.put(c, index++);
		}
	}

	/**
	 * Encodes a long value as a base32 string
	 * 
	 * @param lng
	 * @return
	 */
	public static String encodeBase32(long lng) {
		// Buffer with room for 64 bits, plus a sign character
		char[] buf = new char[65];
		// Digits fill from the end of the buffer. Leading zeros are not written, so 60 bits give
		// at most 12 characters.
		int pos = 64;
		// Digits are computed on the negative side, so negate non-negative values.
		boolean negative = (lng < 0);
		if (!negative) {
			// Working with negative values keeps Long.MIN_VALUE in range, because its positive
			// form would overflow. Example: 33 becomes -33 and yields "11".
			lng = -lng;
		}

		while (lng <= -32) {
			buf[pos--] = alphabet[(int) (-(lng % 32))];
			lng /= 32;
		}
		buf[pos] = alphabet[(int) (-lng)]; // last digit

		if (negative) {
			buf[--pos] = '-';
		}

		return new String(buf, pos, (65 - pos));
	}

	private BitSet encodeBits(double latOrLng, double minLatOrLng, double maxLatOrLng) {
		BitSet bs = new BitSet(precision);

		for (int i = 0; i < precision; i++) {
			double midLatOrLng = (minLatOrLng + maxLatOrLng) / 2;
			// A value exactly on the midpoint goes to the upper half.
			if (latOrLng >= midLatOrLng) {
				bs.set(i);
				minLatOrLng = midLatOrLng;
			} else {
				maxLatOrLng = midLatOrLng;
			}
		}
		return bs;
	}

	public String encode(double lat, double lng) {
		BitSet latBits = encodeBits(lat, -90, 90);
		BitSet lngBits = encodeBits(lng, -180, 180);

		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < precision; i++) {
			// In each pair the longitude bit comes first, then the latitude bit.
			buffer.append((lngBits.get(i)) ? '1' : '0');
			buffer.append((latBits.get(i)) ? '1' : '0');
		}

		// parse the interleaved bits as a number and convert it to base 32
		long base10 = Long.parseLong(buffer.toString(), 2);

		return encodeBase32(base10);
	}

}
