/*
 * A Mime4j text body backed by a byte array and a charset name. Every getInputStream call wraps
 * the same array in a new stream, so the body can be read any number of times.
 */
package com.dalvavik.mynotes.data.transfer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.james.mime4j.dom.SingleBody;

public class TextBody extends org.apache.james.mime4j.dom.TextBody {
	private final byte[] content;
	private final String charset;

	public TextBody(byte[] content, String charset) {
		this.content = content;
		this.charset = charset;
	}


	@Override
	public String getMimeCharset() {
		return charset;
	}

	@Override
	public Reader getReader() throws IOException {
		// An unsupported charset name makes the InputStreamReader constructor throw
		// UnsupportedEncodingException.
		return new InputStreamReader(getInputStream(), charset);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(content);
	}

	@Override
	public SingleBody copy() {
		return new TextBody(content, charset);
	}
}
