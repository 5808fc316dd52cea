package com.mellelia.jackpot.network.body.request;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * メモリ上のバイト配列を送るリクエストボディを作る。
 *
 */
public class DownloaderRequestBody {

	// コンストラクタ(インスタンス化抑制)
	private DownloaderRequestBody(){}

	/**
	 * @param contentType メディア種別(nullなら Content-Type なし)
	 * @param content 送信データ
	 * @return バイト配列をそのまま書くリクエストボディ
	 */
	public static RequestBody create(MediaType contentType, byte[] content) {
		return RequestBody.create(contentType, content);
	}
}
