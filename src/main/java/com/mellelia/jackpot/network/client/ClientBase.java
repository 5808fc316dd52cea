package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.client.data.ClientData;
import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クライアント基底
 *
 */
abstract class ClientBase {

	/**
	 * Every per-request client is derived from this one with newBuilder, so they share its
	 * connection pool and dispatcher.
	 */
	private OkHttpClient httpClient = null;

	/**
	 * Concurrent map because OkHttp callbacks run on its own threads while cancel and progress
	 * calls come from the caller. Keyed by task id, so reusing an id replaces the earlier entry.
	 */
	private Map<String, ClientData> clientDataList = new ConcurrentHashMap<>();

	/** コンストラクタ */
	ClientBase() {
		httpClient = new OkHttpClient();
	}

	/* ----------------------------------------------------
	 * メソッド
	 * ---------------------------------------------------- */
	/**
	 * OkHttpクライアントを取得する。
	 *
	 * @param proxyHost プロキシ接続先ホスト
	 * @param proxyPort プロキシ接続先ポート
	 * @param connTimeout 接続タイムアウト
	 * @param interceptor インターセプター
	 * @return クライアント
	 */
	OkHttpClient getHttpClient(String proxyHost, int proxyPort, int connTimeout, Interceptor interceptor) {
		// Passing 0 as rwTimeout makes read/write use connTimeout.
		return getHttpClient(proxyHost, proxyPort, connTimeout, 0, interceptor);
	}

	/**
	 * OkHttpクライアントを取得する。
	 *
	 * @param proxyHost プロキシ接続先ホスト
	 * @param proxyPort プロキシ接続先ポート
	 * @param connTimeout 接続タイムアウト
	 * @param rwTimeout 送受信タイムアウト
	 * @return クライアント
	 */
	OkHttpClient getHttpClient(String proxyHost, int proxyPort, int connTimeout, int rwTimeout) {
		return getHttpClient(proxyHost, proxyPort, connTimeout, rwTimeout, null);
	}

	/**
	 * OkHttpクライアントを取得する。
	 *
	 * @param proxyHost プロキシ接続先ホスト
	 * @param proxyPort プロキシ接続先ポート
	 * @param connTimeout 接続タイムアウト
	 * @param rwTimeout 送受信タイムアウト(0以下の場合は接続タイムアウトを使用)
	 * @param interceptor インターセプター
	 * @return クライアント
	 */
	private OkHttpClient getHttpClient(
			String proxyHost, int proxyPort,
			int connTimeout, int rwTimeout, Interceptor interceptor) {
		// Example: connTimeout 5000 and rwTimeout 0 give 5000 ms for connect, read and write. In
		// OkHttp a timeout of 0 means no timeout.
		int wk_rwTimeout = (rwTimeout > 0) ? rwTimeout : connTimeout;

		OkHttpClient.Builder okh = httpClient.newBuilder()
			.connectTimeout(connTimeout, TimeUnit.MILLISECONDS)
			.readTimeout(wk_rwTimeout, TimeUnit.MILLISECONDS)
			.writeTimeout(wk_rwTimeout, TimeUnit.MILLISECONDS)
			;
		// A network interceptor sees the body as it arrives off the wire, before any transparent
		// decoding.
		if(interceptor != null) okh.addNetworkInterceptor(interceptor);
		// A null or empty host means no explicit proxy.
		if(proxyHost != null && proxyHost.length() > 0) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			okh.proxy(proxy);
		}
		return okh.build();
	}

	/**
	 * リクエストを取得する。
	 *
	 * @param url リクエスト先ＵＲＬ
	 * @param headersJson リクエストヘッダー
	 * @return リクエストインスタンス
	 * @throws JSONException
	 */
	Request getRequest(String url, String headersJson) throws JSONException {
		return getRequest(url, "GET", null, headersJson);
	}

	/**
	 * リクエストを取得する。
	 *
	 * @param url リクエスト先ＵＲＬ
	 * @param headersJson リクエストヘッダー
	 * @param method メソッド種別
	 * @param body リクエスト本文
	 * @return リクエストインスタンス
	 * @throws JSONException
	 */
	Request getRequest(String url, String method, RequestBody body, String headersJson)  throws JSONException {
		Request.Builder req = new Request.Builder().url(url);
		// With a null or empty method the builder stays on GET and body is dropped. OkHttp rejects
		// a body on GET, and a missing body on methods that need one, by throwing.
		if(method != null && !method.isEmpty()) req.method(method, body);
		req.headers(getRequestHeadersFromJson(headersJson));

		return req.build();
	}

	/**
	 * コールバック取得
	 * @param taskId タスクＩＤ
	 * @param listener 実行リスナー
	 * @return コールバック
	 */
	Callback getCallback(String taskId, NetworkListener listener) {
		return getCallback(taskId, listener, null);
	}

	/**
	 * コールバック取得
	 * @param taskId タスクＩＤ
	 * @param listener 実行リスナー
	 * @param filePath ファイルパス
	 * @return コールバック
	 */
	abstract Callback getCallback(String taskId, NetworkListener listener, String filePath);

	/**
	 * リクエスト実行
	 *
	 * @param client Httpクライアント
	 * @param request リクエストインスタンス
	 * @param callback コールバック
	 * @param data クライアントデータ
	 */
	void call(OkHttpClient client, Request request, Callback callback, ClientData data) {
		// Rejected before anything is enqueued or registered.
		if(data == null ||
				data.getTaskId() == null ||
				data.getNetworkListener() == null) {
			throw new IllegalArgumentException();
		}

		String taskId = data.getTaskId();
		Call call = client.newCall(request);
		// The Call is attached before the task is registered, so cancel never finds a registered
		// task without its Call.
		data.setRequestCall(call);
		clientDataList.put(taskId, data);
		call.enqueue(callback);
	}

	/**
	 * タスクＩＤからクライアントデータを取得する。
	 *
	 * @param taskId タスクＩＤ
	 * @return クライアントデータ(存在しない場合はnull)
	 */
	ClientData getClientData(String taskId) {
		return clientDataList.get(taskId);
	}
	/**
	 * タスクＩＤからクライアントデータを削除する。
	 *
	 * @param taskId タスクＩＤ
	 */
	void removeClientData(String taskId) {
		clientDataList.remove(taskId);
	}
	/**
	 * タスクＩＤのクライアントデータが存在するか調べる。
	 *
	 * @param taskId タスクＩＤ
	 * @return 存在する場合はtrue
	 */
	boolean existsClientData(String taskId) {
		return clientDataList.containsKey(taskId);
	}

	/**
	 * リクエストヘッダー(JSON)からリクエストヘッダーを作成
	 * @param headersJson JSON
	 * @return リクエストヘッダーインスタンス
	 * @throws JSONException
	 */
	private Headers getRequestHeadersFromJson(String headersJson) throws JSONException {
		Headers.Builder header = new Headers.Builder();
		// Expected form: {"keys":[...],"values":[...]}, as parallel arrays. Example: keys
		// ["A","B"] with values ["1"] adds only A: 1. A missing array throws JSONException. add
		// keeps repeated names.
		if(headersJson != null && !headersJson.isEmpty()) {
			JSONObject json = new JSONObject(headersJson);
			JSONArray keys = json.getJSONArray("keys");
			JSONArray values = json.getJSONArray("values");
			int hlen = Math.min(keys.length(), values.length());
			for(int i = 0; i < hlen; i++) {
				header.add(keys.getString(i), values.getString(i));
			}
		}
		return header.build();
	}

	/**
	 * レスポンスヘッダーをJSON形式で取得
	 * @param headers レスポンスヘッダーインスタンス
	 * @return JSON形式のレスポンスヘッダー
	 */
	private static String getResponseHeadersJson(Headers headers) {
		// Null headers give "{}". TreeMap orders names case-sensitively, so names differing only
		// in case stay separate. One value is a string, several become an array. Example: two
		// Set-Cookie lines give ["a","b"].
		JSONObject json = new JSONObject();
		if(headers != null) {
			Map<String, List<String>> map =
					new TreeMap<String, List<String>>();
			for(int i = 0, hcnt = headers.size(); i < hcnt; i++) {
				String key = headers.name(i);
				List<String> list = map.get(key);
				if(list == null) {
					list = new ArrayList<String>();
					map.put(key, list);
				}
				list.add(headers.value(i));
			}
			JSONArray keys = new JSONArray();
			JSONArray values = new JSONArray();
			for(String key: map.keySet()) {
				keys.put(key);
				List<String> list = map.get(key);
				if(list.size() > 1) {
					values.put(new JSONArray(list));
				}
				else {
					values.put(list.get(0));
				}
			}
			// Both values are non-null arrays, so putOpt has nothing to reject here.
			try {
				json.putOpt("keys", keys);
				json.putOpt("values", values);
			} catch (JSONException e) {
			}
		}
		return json.toString();
	}

	/**
	 * レスポンスボディを圧縮されている場合 解凍しバイト配列で取得する。
	 * @param response レスポンスインスタンス
	 * @return バイト配列
	 * @throws IOException
	 * @throws DataFormatException
	 */
	protected byte[] getResultBytes(Response response)
			throws IOException, DataFormatException {

		// Stays empty when there is no body.
		byte[] retBytes = new byte[0];

		String ce = response.header("Content-Encoding");
		// Only the exact value "deflate" is inflated here. Inflater is built with the default
		// settings, so it expects zlib-wrapped data and throws DataFormatException otherwise,
		// also when the data ends early or needs a preset dictionary.
		if(ce != null && ce.equals("deflate")) {
			byte[] tmpBuffer = new byte[1024];
			Inflater decompresser = new Inflater();
			try {
				decompresser.setInput(response.body().bytes());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while (!decompresser.finished()) {
				  int size = decompresser.inflate(tmpBuffer);
				  if (size == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
					  throw new DataFormatException("incomplete deflate data");
				  }
				  bos.write(tmpBuffer, 0, size);
				}

				retBytes = bos.toByteArray();
			}
			finally {
				decompresser.end();
			}
		}
		else {
			ResponseBody body = response.body();
			if(body != null) retBytes = body.bytes();
		}

		return retBytes;
	}

	/**
	 * レスポンスなしでエラー通知
	 * @param listener リスナー
	 * @param taskId タスクＩＤ
	 * @param call リクエストコール
	 * @param e 例外
	 */
	void notifyError(NetworkListener listener, String taskId, Call call, Exception e) {
		String message = "";
		// A null exception gives timeout false and message "".
		boolean timeout = e instanceof SocketTimeoutException;
		boolean canceled = false;
		if(e != null) {
			message = e.getMessage();

			String msg = e.getMessage();
			// && binds tighter than ||. "Canceled" alone marks a cancel, while "Socket closed"
			// counts only when the call was cancelled.
			if(msg != null && (call.isCanceled() && msg.equals("Socket closed") || msg.equals("Canceled")))
				 canceled = true;
			else canceled = false;
		}

		// With no response the listener gets code 0 and headers "".
		notifyComplete(listener, taskId, null, null, message, timeout, canceled);
	}

	/**
	 * レスポンス受信完了を通知
	 * @param listener リスナー
	 * @param taskId タスクＩＤ
	 * @param response レスポンス
	 */
	void notifyReceived(
			NetworkListener listener, String taskId, Response response) {

		// Sends status and headers before the body is consumed.
		listener.notifyReceived(taskId,
				response.code(), getResponseHeadersJson(response.headers()));
	}
	/**
	 * エラーを通知
	 * @param listener リスナー
	 * @param taskId タスクＩＤ
	 * @param message エラーメッセージ
	 */
	void notifyError(NetworkListener listener, String taskId, String message) {
		notifyComplete(listener, taskId, null, null, message, false, false);
	}

	/**
	 * エラーを通知
	 * @param listener リスナー
	 * @param taskId　タスクＩＤ
	 * @param message エラーメッセージ
	 * @param timeout タイムアウトか
	 * @param canceled キャンセルか
	 */
	void notifyError(NetworkListener listener, String taskId, String message, boolean timeout, boolean canceled) {
		notifyComplete(listener, taskId, null, null, message, timeout, canceled);
	}

	/**
	 * エラーを通知
	 * @param listener リスナー
	 * @param taskId　タスクＩＤ
	 * @param response レスポンス
	 * @param message エラーメッセージ
	 */
	void notifyErrorWithResponse(
			NetworkListener listener, String taskId, Response response, String message) {
		notifyComplete(listener, taskId, response, null, message, false, false);
	}

	/**
	 * 完了を通知
	 * @param listener リスナー
	 * @param taskId　タスクＩＤ
	 * @param data 受信データ
	 * @param response レスポンスまたはnull
	 */
	void notifyComplete(NetworkListener listener, String taskId, Response response, ResultData data) {
		notifyComplete(listener, taskId, response, data, null, false, false);
	}

	/**
	 * 完了を通知
	 * @param taskId　タスクＩＤ
	 * @param listener リスナー
	 * @param data 受信データまたはnull
	 * @param response レスポンスまたはnull
	 * @param message メッセージまたはnull
	 */
	void notifyComplete(NetworkListener listener, String taskId, Response response, ResultData data, String message) {
		notifyComplete(listener, taskId, response, data, message, false, false);
	}
	/**
	 * 完了を通知
	 * @param taskId　タスクＩＤ
	 * @param listener リスナー
	 * @param data 受信データまたはnull
	 * @param response レスポンスまたはnull
	 * @param message メッセージまたはnull
	 * @param timeout タイムアウトか
	 * @param canceled キャンセルか
	 */
	private void notifyComplete(
			NetworkListener listener, String taskId, Response response, ResultData data, String message, boolean timeout, boolean canceled) {

		// The listener never gets a null message or data. Without a response it gets code 0 and ""
		// headers. A negative progress value, meaning the task is gone, is sent as 0. Callers must
		// notify before removing the task, or progress is lost.
		message = (message != null && !message.isEmpty()) ? message : "";
		data = (data != null) ? data : new ResultData();

		int respCode = 0;
		String respHeaders = "";
		if(response != null) {
			respCode = response.code();
			respHeaders = getResponseHeadersJson(response.headers());
		}

		long currentBytes = getCurrentBytes(taskId);
		currentBytes = currentBytes < 0 ? 0 : currentBytes;

		listener.notifyComplete(taskId, respCode, data, respHeaders, currentBytes, timeout, canceled, message);
	}

	/**
	 * 通信のキャンセルを行う。
	 * @param taskId タスクＩＤ
	 */
	public abstract void cancel(String taskId);

	/**
	 * 通信途中のバイト数を取得する。
	 *
	 * @param taskId タスクＩＤ
	 * @return 送受信済みバイト数
	 */
	public abstract long getCurrentBytes(String taskId);
}
