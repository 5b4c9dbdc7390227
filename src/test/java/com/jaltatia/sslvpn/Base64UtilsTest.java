/*
 * Checks Base64Utils against java.util.Base64 as the reference, on every prefix of one five-byte
 * array, so each padding case and the empty input are covered in both directions.
 */
package com.jaltatia.sslvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class Base64UtilsTest {

	@Test
	public void encodesAndDecodesEveryPaddingLength() {
		// lengths 0 to 5 give no, two and one '=' of padding, and bytes above 127
		byte[] all = { (byte) 0xfb, (byte) 0xff, 0x00, 0x41, (byte) 0x80 };
		// The bound is inclusive, so the loop also tests the whole array, which is the last
		// prefix.
		for (int n = 0; n <= all.length; n++) {
			byte[] data = java.util.Arrays.copyOf(all, n);
			String expected = Base64.getEncoder().encodeToString(data);
			assertEquals(expected, Base64Utils.encodeToString(data));
			assertEquals(expected, new String(Base64Utils.encode(data), StandardCharsets.US_ASCII));
			assertArrayEquals(data, Base64Utils.decode(expected));
			// ISO-8859-1 maps each byte to one char, so decodeToString must give exactly one char
			// per decoded byte.
			assertEquals(new String(data, StandardCharsets.ISO_8859_1), Base64Utils.decodeToString(expected));
		}
	}
}
