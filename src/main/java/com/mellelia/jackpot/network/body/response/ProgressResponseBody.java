/*
 * Wraps an OkHttp response body so that each read reports progress. Type and length come from the
 * wrapped body, and source() puts a counting ForwardingSource around the delegate's source. The
 * listener is called once per read.
 */
package com.mellelia.jackpot.network.body.response;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * レスポンスボディの読み込みを読むたびに通知する。
 *
 */
public class ProgressResponseBody extends ResponseBody {

	/** 進捗通知先 */
	public interface ProgressListener {
		/**
		 * @param bytesRead 今回読んだバイト数(終端では0)
		 * @param contentLength 全体のバイト数(不明なら-1)
		 * @param done 終端に達したか
		 */
		void update(long bytesRead, long contentLength, boolean done);
	}

	private final ResponseBody delegate;
	private final ProgressListener progressListener;
	private BufferedSource bufferedSource;

	public ProgressResponseBody(ResponseBody delegate, ProgressListener progressListener) {
		this.delegate = delegate;
		this.progressListener = progressListener;
	}

	@Override
	public MediaType contentType() {
		return delegate.contentType();
	}

	@Override
	public long contentLength() {
		return delegate.contentLength();
	}

	@Override
	public BufferedSource source() {
		// Created on the first call and reused, so all reads go through one buffer and one
		// counter.
		if(bufferedSource == null) {
			bufferedSource = Okio.buffer(new ForwardingSource(delegate.source()) {
				@Override
				public long read(Buffer sink, long byteCount) throws IOException {
					long bytesRead = super.read(sink, byteCount);
					// Example: a 1000-byte body read as 600 and then 400 bytes gives (600, 1000,
					// false), (400, 1000, false), and then (0, 1000, true) at the end.
					progressListener.update(bytesRead != -1 ? bytesRead : 0, delegate.contentLength(), bytesRead == -1);
					return bytesRead;
				}
			});
		}
		return bufferedSource;
	}
}
