/*
 * Sends an in-memory byte array with a caller-chosen method and media type, and hands the response
 * body to a NetworkListener. execute wraps the data in a ProgressRequestBody and registers the
 * call under its taskId. getCurrentBytes reads the bytes written back from that body through the
 * stored call, and UploadCallback decodes the response, reports the result and removes the entry.
 */
package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.body.request.DownloaderRequestBody;
import com.mellelia.jackpot.network.body.request.ProgressRequestBody;
import com.mellelia.jackpot.network.client.data.ClientData;
import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.IOException;
import java.util.zip.DataFormatException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * メモリからアップロードを行う。
 *
 */
public class UploadClient extends ClientBase {

	/**
	 * コンストラクタ
	 */
	public UploadClient() {
	}

	/* ----------------------------------------------------
	 * メソッド
	 * ---------------------------------------------------- */
	@Override
	Callback getCallback(String taskId, NetworkListener listener, String filePath) {
		return new UploadCallback(taskId, listener);
	}

	@Override
	public void cancel(String taskId) {
		if(existsClientData(taskId)) {
			ClientData clientData = getClientData(taskId);

			// Cancelling the call leads to an error callback; since the entry is removed right
			// after, that report carries 0 bytes.
			if(clientData != null && clientData.getRequestCall() != null)
				clientData.getRequestCall().cancel();
		}

		removeClientData(taskId);
	}

	@Override
	public long getCurrentBytes(String taskId) {
		if(existsClientData(taskId)) {
			ClientData clientData = getClientData(taskId);

			Call call = clientData.getRequestCall();
			// The body is reached through the call's request, which holds the instance built in
			// execute, so the count is however far the current write pass has got.
			if(call != null && call.request() != null &&
					call.request().body() instanceof ProgressRequestBody) {

				ProgressRequestBody requestBody =
						(ProgressRequestBody) call.request().body();

				if(requestBody != null) {
					return requestBody.getBytesWritten();
				}
			}
		}
		return -1;
	}

	/**
	 * メモリから送信を開始。
	 * @param listener ダウンロードリスナー
	 * @param taskId タスクＩＤ
	 * @param method メソッド
	 * @param url ＵＲＬ
	 * @param mediaType メディア種別
	 * @param headersJson ヘッダー
	 * @param proxyHost プロキシホスト
	 * @param proxyPort プロキシポート
	 * @param connTimeout 接続タイムアウト
	 * @param rwTimeout 送受信タイムアウト
	 * @param data 送信データ
	 */
	public void execute(NetworkListener listener,
			String taskId, String method, String url,
			String mediaType,
			String headersJson,
			String proxyHost, int proxyPort, int connTimeout, int rwTimeout,
			byte[] data) {
		ClientData clientData = new ClientData(taskId, listener);
		try {
			MediaType mt = MediaType.parse(mediaType);

			// An empty or null method leaves the request as GET without the body, so
			// getCurrentBytes then returns -1; passing "GET" explicitly with this body makes
			// OkHttp reject the request, and the catch below reports it.
			Request request = getRequest(url, method, new ProgressRequestBody(DownloaderRequestBody.create(mt, data)), headersJson);
			OkHttpClient okh = getHttpClient(proxyHost, proxyPort, connTimeout, rwTimeout);
			Callback callback = getCallback(taskId, listener);
			call(okh, request, callback, clientData);
		}
		catch (Exception e) {
			notifyError(listener, taskId, e.getMessage());
			removeClientData(taskId);
		}
	}

	/**
	 * アップロードコールバッククラス
	 *
	 */
	private class UploadCallback implements Callback {
		private String taskId;
		private NetworkListener listener;

		UploadCallback(String taskId, NetworkListener listener) {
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
			}
			catch (IOException |DataFormatException e) {
				String message = e.getMessage();
				// The error always carries the response and is never flagged as a timeout or
				// cancellation.
				notifyErrorWithResponse(listener, taskId, response, message);
				removeClientData(taskId);
				return;
			}

			ResultData resultData = new ResultData(data);
			notifyComplete(listener, taskId, response, resultData);

			// Removed after notifyComplete so the reported byte count still comes from the request
			// body.
			removeClientData(taskId);
		}
	}

}
