/*
 * Keeps one instance of each of the three clients, created when the class loads, and returns that
 * same instance on every call, so cancel and progress lookups reach tasks started through it.
 */
package com.mellelia.jackpot.network.client;

/**
 * クライアントの共有インスタンスを返す(キャンセル・進捗取得が同じタスクを見つけられるように)。
 *
 */
public class ClientFactory {

	private static final DownloadClient downloadClient = new DownloadClient();
	private static final UploadClient uploadClient = new UploadClient();
	private static final DownloadFileClient downloadFileClient = new DownloadFileClient();

	// コンストラクタ(インスタンス化抑制)
	private ClientFactory(){}

	public static DownloadClient getDownloadClient() {
		return downloadClient;
	}

	public static UploadClient getUploadClient() {
		return uploadClient;
	}

	public static DownloadFileClient getDownloadFileClient() {
		return downloadFileClient;
	}
}
