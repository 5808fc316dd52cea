/*
 * Holds one task's state: the id and listener fixed at construction, plus the running call, the
 * bytes received so far and the target file, all set later. The three mutable fields are volatile,
 * so a value written on one thread is seen by reads on another. The setters do no checks and
 * accept null.
 */
package com.mellelia.jackpot.network.client.data;

import com.mellelia.jackpot.network.NetworkListener;

import java.io.File;

import okhttp3.Call;

/**
 * タスク１件分のデータ。OkHttpのスレッドと呼び出し側の両方から参照される。
 *
 */
public class ClientData {

	private final String taskId;
	private final NetworkListener networkListener;
	private volatile Call requestCall;
	/** 受信済みバイト数(メモリへのダウンロード) */
	private volatile long currentBytes = 0;
	/** 保存先ファイル(ファイルへのダウンロード) */
	private volatile File downloadFile;

	public ClientData(String taskId, NetworkListener networkListener) {
		this.taskId = taskId;
		this.networkListener = networkListener;
	}

	public String getTaskId() {
		return taskId;
	}

	public NetworkListener getNetworkListener() {
		return networkListener;
	}

	public Call getRequestCall() {
		return requestCall;
	}

	public void setRequestCall(Call requestCall) {
		this.requestCall = requestCall;
	}

	public long getCurrentBytes() {
		return currentBytes;
	}

	public void setCurrentBytes(long currentBytes) {
		this.currentBytes = currentBytes;
	}

	public File getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(File downloadFile) {
		this.downloadFile = downloadFile;
	}
}
