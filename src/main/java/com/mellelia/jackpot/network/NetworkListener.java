package com.mellelia.jackpot.network;

import com.mellelia.jackpot.network.client.data.ResultData;

/**
 * 通信結果の通知先(Unity側で実装)。
 *
 */
public interface NetworkListener {

	/**
	 * レスポンス(ステータス・ヘッダー)受信を通知(ファイルへのダウンロードのみ)。
	 * @param taskId タスクＩＤ
	 * @param code ステータスコード
	 * @param headersJson {"keys":[...],"values":[...]}形式のヘッダー
	 */
	void notifyReceived(String taskId, int code, String headersJson);

	/**
	 * 完了を通知。レスポンスがない場合 code は0、headersJson は""。
	 * @param taskId タスクＩＤ
	 * @param code ステータスコード
	 * @param data 受信データ
	 * @param headersJson ヘッダー
	 * @param currentBytes 送受信済みバイト数
	 * @param timeout タイムアウトか
	 * @param canceled キャンセルか
	 * @param message エラーメッセージ(なければ"")
	 */
	void notifyComplete(String taskId, int code, ResultData data, String headersJson,
			long currentBytes, boolean timeout, boolean canceled, String message);
}
