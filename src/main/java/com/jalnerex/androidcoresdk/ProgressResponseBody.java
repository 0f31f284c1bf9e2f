/*
 * Wraps an OkHttp response body so that reading it reports progress. source() builds one buffered
 * source on first use and caches it. That source reads through a ForwardingSource that counts
 * bytes and calls the listener after every read, passing the running total, the wrapped body's
 * length and whether the end was reached.
 */
package com.jalnerex.androidcoresdk;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

	private final ResponseBody responseBody;
	private final ProgressListener listener;
	private BufferedSource bufferedSource;
	private String label;

	ProgressResponseBody(ResponseBody responseBody, ProgressListener listener,String label) {
		this.responseBody = responseBody;
		this.listener = listener;
		this.label = label;
	}

	@Override
	public MediaType contentType() {
		return responseBody.contentType();
	}

	@Override
	public long contentLength() {
		return responseBody.contentLength();
	}

	@Override
	public BufferedSource source() {
		if (bufferedSource == null) {
			bufferedSource = Okio.buffer(source(responseBody.source()));
		}
		return bufferedSource;
	}

	private Source source(Source source) {

		return new ForwardingSource(source) {
			// Because only one buffered source is ever built, this count covers the whole body.
			long totalBytesRead = 0L;

			@Override
			public long read(Buffer sink, long byteCount) throws IOException {
				long bytesRead = super.read(sink, byteCount);
				// read() returns the number of bytes read, or -1 if this source is exhausted.
				totalBytesRead += bytesRead != -1 ? bytesRead : 0;
				// Also called on the final read that returns -1, with isDone true and the total
				// unchanged. The total is -1 when the wrapped body's length is unknown.
				listener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1,label);
				return bytesRead;
			}
		};
	}
}
