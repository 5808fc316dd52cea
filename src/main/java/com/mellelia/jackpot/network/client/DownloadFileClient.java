/*
 * Streams a URL's response body straight to a file, creating the parent directories as needed.
 * execute registers a ClientData holding the target File under the taskId and enqueues the call.
 * DownloadFileCallback reports status and headers as soon as a response arrives, copies the body
 * to disk, then reports completion or error and removes the entry. Progress is the file's current
 * length on disk, and cancelling works by removing the entry, which the copy loop checks between
 * chunks.
 */
package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.client.data.ClientData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * ファイルへのダウンロードを行う。
 *
 */
public class DownloadFileClient extends ClientBase {

	/**
	 * コンストラクタ
	 */
	public DownloadFileClient() {
	}

	/* ----------------------------------------------------
	 * メソッド
	 * ---------------------------------------------------- */
	/**
	 * コールバック取得
	 * @param taskId タスクＩＤ
	 * @param listener 実行リスナ
	 * @param filePath ファイルパス
	 */
	@Override
	Callback getCallback(String taskId, NetworkListener listener, String filePath) {
		return new DownloadFileCallback(taskId, filePath, listener);
	}

	@Override
	public void cancel(String taskId) {
		// The call itself is not cancelled; the copy loop sees the missing entry at its next chunk
		// and stops with an IOException whose message "Canceled" makes notifyError flag the result
		// as canceled.
		removeClientData(taskId);
	}

	@Override
	public long getCurrentBytes(String taskId) {
		if(existsClientData(taskId)) {
			ClientData clientData = getClientData(taskId);

			if(clientData != null) {
				File file = clientData.getDownloadFile();

				if(file != null && file.exists()) {
					// Counts only what has reached the file, so bytes still held in the output
					// buffer are not yet included.
					return file.length();
				}
			}
		}
		return -1;
	}


	/**
	 * ファイルへのダウンロードを開始。
	 * @param listener ダウンロードリスナー
	 * @param taskId タスクＩＤ
	 * @param url ＵＲＬ
	 * @param filePath ファイルパス
	 * @param headersJson ヘッダー
	 * @param proxyHost プロキシホスト
	 * @param proxyPort プロキシポート
	 * @param connTimeout 接続タイムアウト
	 * @param rwTimeout 送受信タイムアウト
	 */
	public void execute(NetworkListener listener,
			String taskId, String url,
			String filePath,
			String headersJson,
			String proxyHost, int proxyPort, int connTimeout, int rwTimeout
			) {
		ClientData clientData = new ClientData(taskId, listener);
		clientData.setDownloadFile(new File(filePath));
		try {
			OkHttpClient okh = getHttpClient(proxyHost, proxyPort, connTimeout, rwTimeout);
			Callback callback = getCallback(taskId, listener, filePath);
			Request request = getRequest(url, headersJson);
			call(okh, request, callback, clientData);
		}
		catch (Exception e) {
			notifyError(listener, taskId, e.getMessage());
			removeClientData(taskId);
		}
	}

	private class DownloadFileCallback implements Callback {
		private String taskId;
		private String filePath;
		private NetworkListener listener;

		DownloadFileCallback(String taskId, String filePath, NetworkListener listener) {
			this.taskId = taskId;
			this.filePath = filePath;
			this.listener = listener;
		}

		@Override
		public void onFailure(Call call, IOException e) {
			notifyError(listener, taskId, call, e);
			removeClientData(taskId);
		}

		@Override
		public void onResponse(Call call, Response response) {
			// ------------------------------
			// レスポンス受信を通知
			// ------------------------------
			notifyReceived(listener, taskId, response);

			final File dest = new File(filePath);

			try {
				// A filePath without a parent directory gives a null parent here, and the
				// resulting exception is reported through the catch below like any other failure.
				File f = new File(dest.getParent());
				if(!f.isDirectory() && !f.mkdirs()) {
					throw new FileNotFoundException();
				}

				String ce = response.header("Content-Encoding");
				InputStream is = null;
				BufferedOutputStream bos = null;

				ResponseBody body = response.body();
				// This if governs the whole try/finally, so a response without a body writes no
				// file and still reports completion.
				if (null != body)

				try {
					is = (ce != null && ce.equals("deflate")) ?
							new InflaterInputStream(body.byteStream()):
								new BufferedInputStream(body.byteStream());
							bos = new BufferedOutputStream(new FileOutputStream(dest));
							byte[] buffer = new byte[8192];
							int len = 0;
							// Each pass copies up to 8192 bytes; a deflate body is inflated on the
							// fly and is expected in zlib format.
							while((len = is.read(buffer)) != -1) {
								// キャンセル済みなら中断
								if(existsClientData(taskId)) {
									bos.write(buffer, 0, len);
								}
								else {
									throw new IOException("Canceled");
								}
							}
							bos.flush();
				}
				finally {
					if (null != body) body.close();
					if (null != bos) bos.close();
					if (null != is) is.close();
				}
			}
			catch(Exception e) {
				// A failure whose message is null, such as the FileNotFoundException above, is
				// reported with an empty message and is not flagged as canceled.
				notifyError(listener, taskId, call, e);
				removeClientData(taskId);
				return;
			}
			finally {
				// This runs before the completion notice below, which only needs the code and
				// headers, and these stay readable after closing.
				if(null != response) response.close();
			}

			notifyComplete(listener, taskId, response, null);

			removeClientData(taskId);
		}
	}
}
