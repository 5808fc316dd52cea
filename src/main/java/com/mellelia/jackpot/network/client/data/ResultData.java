/*
 * Wraps received bytes; the no-argument form gives an empty array rather than null.
 */
package com.mellelia.jackpot.network.client.data;

/**
 * 受信データ(Unity側は getData で読む)。
 *
 */
public class ResultData {

	private final byte[] data;

	/** データなし(空配列) */
	public ResultData() {
		this(new byte[0]);
	}

	public ResultData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
