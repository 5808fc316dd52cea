package com.mellelia.jackpot.network.body.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * <p>
 * リクエストボディの進捗状況をカウントする。
 *
 */
public class ProgressRequestBody extends RequestBody {

	/** 実データ保持 */
	private RequestBody delegate;
	/** WriteSink */
	private ProgressSink progressSink;

	/** 送信カウント */
	private long bytesWritten = 0L;

	/**
	 * コンストラクタ。
	 * @param delegate RequestBody
	 */
	public ProgressRequestBody(RequestBody delegate) {
		this.delegate = delegate;
	}

	@Override
	public MediaType contentType() {
		return delegate.contentType();
	}

	@Override
	public long contentLength() {
		// -1 tells OkHttp the length is unknown. It is also returned when the wrapped body cannot
		// report its length.
		long cl = -1;
		try {
			cl = delegate.contentLength();
		} catch (IOException e) {
		}
		return cl;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// Each write gets a fresh counting sink and count, so a body written twice (a retry or a
		// redirect) reports the progress of the current pass.
		this.bytesWritten = 0L;
		this.progressSink = new ProgressSink(sink);
		BufferedSink bufferedSink = Okio.buffer(progressSink);
		delegate.writeTo(bufferedSink);
		// Flushing pushes the last buffered bytes through the counting sink before writeTo
		// returns.
		bufferedSink.flush();
	}

	/** 送信カウントを取得 */
	public long getBytesWritten() {
		return bytesWritten;
	}

	/** 送信データ数カウント用ラッパーSink */
	protected final class ProgressSink extends ForwardingSink {
		private ProgressSink(Sink delegate) {
			super(delegate);
		}

		@Override
		public void write(Buffer source, long byteCount) throws IOException {
			super.write(source, byteCount);
			// Counted only after the write above succeeds, so a failed write adds nothing.
			bytesWritten += byteCount;
		}
	}
}
