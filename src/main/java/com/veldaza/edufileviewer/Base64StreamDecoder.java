package com.veldaza.edufileviewer;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes Base64 text that arrives in pieces (as SAX hands an item's content). The characters of an
 * incomplete group are kept for the next piece; whitespace is skipped.
 */
public class Base64StreamDecoder {
	private StringBuilder _pending = new StringBuilder();
	
	public void reset() {
		_pending.setLength(0);
	}
	
	public void decode(char[] ch, int start, int length, OutputStream out) throws IOException {
		for (int i = start; i < start + length; i++) {
			if (!Character.isWhitespace(ch[i])) {
				_pending.append(ch[i]);
			}
		}
		
		int complete = _pending.length() - _pending.length() % 4;
		if (complete == 0) {
			return;
		}
		
		try {
			// no stream when the item's file could not be made: its content is skipped
			if (out != null) {
				out.write(Base64.decode(_pending.substring(0, complete), Base64.DEFAULT));
			}
		} catch (IllegalArgumentException ex) {
			throw new IOException("Bad Base64 content", ex);
		}
		_pending.delete(0, complete);
	}
	
	public void checkComplete() throws IOException {
		if (_pending.length() > 0) {
			throw new IOException("Base64 content ends on an incomplete group");
		}
	}
}
