/*
 * Static entry points that forward each download, upload or download-to-file request, progress
 * query and cancel to the client ClientFactory returns for that kind of transfer. The same taskId
 * string is the key for all three operations of a kind: execute registers it, the byte-count
 * getter and cancel look it up, and results arrive later through the NetworkListener given at
 * start.
 */
package com.mellelia.jackpot.network;

import com.mellelia.jackpot.network.client.ClientFactory;

public class UnityBridge {

	// コンストラクタ(インスタンス化抑制)
	private UnityBridge(){}

	/**
	 * The single timeout covers connecting, reading and writing alike, while the other two
	 * transfer kinds take separate connection and read/write timeouts.
	 */
	public static void download(NetworkListener listener,
			String taskId, String url,
			String headersJson,
			String proxyHost, int proxyPort, int timeout
			) {
		ClientFactory.getDownloadClient().execute(
				listener,
				taskId, url,
				headersJson,
				proxyHost, proxyPort, timeout);
	}

	public static void upload(NetworkListener listener,
			String taskId, String method, String url,
			String mediaType,
			String headersJson,
			String proxyHost, int proxyPort, int connTimeout, int rwTimeout,
			byte[] body) {
		ClientFactory.getUploadClient().execute(
				listener,
				taskId, method, url,
				mediaType,
				headersJson,
				proxyHost, proxyPort, connTimeout, rwTimeout,
				body);
	}

	public static void downloadFile(NetworkListener listener,
			String taskId, String url, String filePath,
			String headersJson,
			String proxyHost, int proxyPort, int connTimeout, int rwTimeout) {
		ClientFactory.getDownloadFileClient().execute(
				listener,
				taskId, url,  filePath,
				headersJson,
				proxyHost, proxyPort, connTimeout, rwTimeout);
	}

	public static long getDownloadCurrentBytes(String taskId) {
		return ClientFactory.getDownloadClient().getCurrentBytes(taskId);
	}
	public static long getUploadCurrentBytes(String taskId) {
		return ClientFactory.getUploadClient().getCurrentBytes(taskId);
	}
	public static long getDownloadFileCurrentBytes(String taskId) {
		return ClientFactory.getDownloadFileClient().getCurrentBytes(taskId);
	}

	/**
	 * Each cancel only reaches the client of its own kind, so a taskId must be cancelled through
	 * the same family of methods it was started with.
	 */
	public static void cancelDownload(String taskId) {
		ClientFactory.getDownloadClient().cancel(taskId);
	}
	public static void cancelUpload(String taskId) {
		ClientFactory.getUploadClient().cancel(taskId);
	}
	public static void cancelDownloadFile(String taskId) {
		ClientFactory.getDownloadFileClient().cancel(taskId);
	}

}
