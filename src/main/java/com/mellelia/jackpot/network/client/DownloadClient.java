/*
 * Downloads a URL into memory asynchronously and hands the body bytes to a NetworkListener.
 * execute builds a per-task ClientData, wraps each network response body in a ProgressResponseBody
 * whose listener keeps that ClientData's byte count current, and registers the call under its
 * taskId. DownloaderCallback then decodes the body, reports completion or error and removes the
 * entry, so getCurrentBytes and cancel only see a task while it is registered.
 */
package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.body.response.ProgressResponseBody;
import com.mellelia.jackpot.network.client.data.ClientData;
import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.IOException;
import java.util.zip.DataFormatException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * メモリへダウンロード
 *
 */
public class DownloadClient extends ClientBase {

	/**
	 * コンストラクタ
	 */
	public DownloadClient() {
	}

	/* ----------------------------------------------------
	 * メソッド
	 * ---------------------------------------------------- */
	/**
	 * コールバック取得
	 * @param taskId タスクＩＤ
	 * @param listener 実行リスナ
	 */
	@Override
	Callback getCallback(String taskId, NetworkListener listener, String filePath) {
		return new DownloaderCallback(taskId, listener);
	}

	@Override
	public void cancel(String taskId) {
		// Cancelling the call leads to an error callback; since the entry is removed here first,
		// that report carries a byte count of 0 (getCurrentBytes gives -1, which notifyComplete
		// clamps).
		if(existsClientData(taskId)) {
			ClientData clientData = getClientData(taskId);

			Call call = clientData.getRequestCall();
			if(call != null && !call.isCanceled()) call.cancel();
		}

		removeClientData(taskId);
	}

	@Override
	public long getCurrentBytes(String taskId) {
		if(existsClientData(taskId)) {
			ClientData clientData = getClientData(taskId);

			if(clientData != null) {
				return clientData.getCurrentBytes();
			}
		}
		// -1 means no task is registered under this id, not zero bytes.
		return -1;
	}

	/**
	 * メモリへのダウンロードを開始。
	 * @param listener ダウンロードリスナー
	 * @param taskId タスクＩＤ
	 * @param url ＵＲＬ
	 * @param headersJson ヘッダー
	 * @param proxyHost プロキシホスト
	 * @param proxyPort プロキシポート
	 * @param timeout タイムアウト(接続・送受信共通)
	 */
	public void execute(final NetworkListener listener,
			final String taskId, final String url,
			String headersJson,
			String proxyHost, int proxyPort, int timeout
			) {
		ClientData clientData = new ClientData(taskId, listener);
		try {
			// Adds each bytesRead value it receives to a running total stored on the ClientData;
			// contentLength and done are not used.
			final ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
				/** 加算カウンター */
				protected long totalBytesRead = 0;

				@Override
				public void update(long bytesRead, long contentLength, boolean done) {
					totalBytesRead += bytesRead;
					clientData.setCurrentBytes(totalBytesRead);
				}
			};

			// No read/write timeout is passed, so the base class uses timeout for all three; for
			// example timeout 5000 sets connect, read and write to 5000 ms.
			OkHttpClient okh = getHttpClient(proxyHost, proxyPort, timeout,
					new Interceptor() {
						@Override
						public Response intercept(Chain chain) throws IOException {
							Response originalResponse = chain.proceed(chain.request());
					        return originalResponse.newBuilder().body(
					                new ProgressResponseBody(originalResponse.body(), progressListener)
					        ).build();
						}
					});

			Callback callback = getCallback(taskId, listener);
			Request request = getRequest(url, headersJson);
			call(okh, request, callback, clientData);
		}
		catch (Exception e) {
			notifyError(listener, taskId, e.getMessage());
			removeClientData(taskId);
		}
	}

	/**
	 * ダウンロードコールバッククラス
	 *
	 */
	private class DownloaderCallback implements Callback {
		/** タスクＩＤ */
		private String taskId;
		/** リスナー */
		private NetworkListener listener;

		/**
		 * コンストラクタ。
		 * @param taskId タスクＩＤ
		 * @param listener ダウンロードリスナー
		 */
		DownloaderCallback(String taskId, NetworkListener listener) {
			this.taskId = taskId;
			this.listener = listener;
		}

		@Override
		public void onFailure(Call call, IOException e) {
			notifyError(listener, taskId, call, e);
			removeClientData(taskId);
		}

		@Override
		public void onResponse(Call call, Response response) {
			byte[] data;
			try {
				data = getResultBytes(response);

				if(data != null) {
					// Replaces the streamed count with the returned length, which for a deflate
					// body is the inflated size rather than the bytes read from the network.
					getClientData(taskId).setCurrentBytes(data.length);
				}
			}
			catch (IOException | DataFormatException e) {
				String message = e.getMessage();
				// A read that fails after the call was cancelled is reported as a cancellation
				// without the response; otherwise the response code and headers go with the error.
				if(call.isCanceled()) notifyError(listener, taskId, message, false, true);
				else notifyErrorWithResponse(listener, taskId, response, message);
				removeClientData(taskId);
				return;
			}

			ResultData resultData = new ResultData(data);
			notifyComplete(listener, taskId, response, resultData);

			removeClientData(taskId);
		}
	}
}
