/*
 * Checks that Base64StreamDecoder rebuilds bytes from text split at every point, skips whitespace,
 * and reports a trailing partial group only through checkComplete.
 */
package com.veldaza.edufileviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.junit.Test;

/** The rules LessonXMLHandler's decoding rests on: SAX hands an item's Base64 text in pieces of any length. */
public class Base64StreamDecoderTest {
	
	@Test
	public void decodesPiecesOfAnyLength() throws IOException {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) {
			// i * 7 wraps through many byte values, so the output is not a plain run.
			data[i] = (byte) (i * 7);
		}
		char[] text = ("\n" + Base64.getMimeEncoder().encodeToString(data) + "\n").toCharArray();
		
		Base64StreamDecoder decoder = new Base64StreamDecoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Piece sizes cycle 1, 2, ..., 6, 1, ..., so cuts fall at every offset inside a
		// 4-character group and across the encoder's line breaks.
		for (int start = 0, size = 1; start < text.length; start += size, size = size % 6 + 1) {
			decoder.decode(text, start, Math.min(size, text.length - start), out);
		}
		decoder.checkComplete();
		assertArrayEquals(data, out.toByteArray());
		
		// whitespace between items, after the item's stream is closed
		decoder.decode(" \r\n\t".toCharArray(), 0, 4, null);
	}
	
	@Test
	public void incompleteEndIsAnError() throws IOException {
		Base64StreamDecoder decoder = new Base64StreamDecoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// "QUJD" decodes at once; "RA" stays pending.
		decoder.decode("QUJD\nRA".toCharArray(), 0, 7, out);
		assertEquals("ABC", out.toString());
		try {
			decoder.checkComplete();
			fail("an incomplete group passed");
		} catch (IOException expected) {
		}
		
		// reset drops the pending characters, so the check passes.
		decoder.reset();
		decoder.checkComplete();
	}
}
