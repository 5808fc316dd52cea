/*
 * Drives one runtime-permission request for Unity code and reports its outcome to a single
 * PermissionListener. startRequestPermission stores the listener and either answers at once or
 * shows the system dialog. Dialog and settings-screen results arrive in JackpotActivity, which
 * calls getInstance and one of the handle methods, so the stored listener receives them. The
 * instance lives in the current activity's InstanceHolder, which that activity must implement.
 */
package com.mellelia.jackpot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public class PermissionRequest {

    public static final String PERMISSION_PREFIX = "Permission";

    //コールバック　
    private PermissionListener mListener;


    public static PermissionRequest getInstance() {
        // The cast throws ClassCastException if the current activity is not an InstanceHolder.
        InstanceHolder h = (InstanceHolder) UnityPlayer.currentActivity;
        if (h.get(PERMISSION_PREFIX) == null) {
            h.set(PERMISSION_PREFIX, new PermissionRequest());
        }
        return (PermissionRequest) h.get(PERMISSION_PREFIX);
    }

    /**
     * コンストラクタ
     */
    PermissionRequest() {}


    /**
     * 許諾リクエスト
     *
     * @param permission
     * @param listener
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void startRequestPermission(String permission, PermissionListener listener) {
        Activity activity = UnityPlayer.currentActivity;
        // Stored before any branch so even the immediate answers below reach this listener.
        mListener = listener;

        // Before Android 6.0 permissions are granted at install time, so the request succeeds at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handlePermissionGranted();
            return;
        }

        // Permissionがすでに、許可されているのかチェックする
        int permissionCheck = PermissionChecker.checkSelfPermission(activity.getApplicationContext(), permission);

        // 0 :Granted
        // -1:Denied
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale can be shown no dialog is shown here; the listener is asked to
            // explain with AppFinish instead.
            boolean shouldProvideRationale = activity.shouldShowRequestPermissionRationale(permission);

            if (shouldProvideRationale) {
                // 一度コールしても、DENY拒否した場合にTrue。
                // 一度コールしても、NEVER拒否 + ポリシードライにより、許諾されていい場合もTrue。
                // 一度もコールしてない場合にFalse。

                handlePermissionNeedExplain(PermissionExplainType.AppFinish, permission);

            } else {
                // 許可されていないなら許可リクエストを呼ぶ
                // (permissionName : マニフェストとアプリインストール画面に記載されてるモノ)
                requestPermission(permission, JackpotActivity.REQUEST_PERMISSION_FIRST);
            }
        } else {
            handlePermissionGranted();
        }
    }

    /**
     * バージョンチェック済みのため、アクセス許諾リクエストを発行する
     *
     * @param permission 許可要求するパーミッション
     * @param requestCode 区別用
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(String permission, int requestCode) {
        Activity activity = UnityPlayer.currentActivity;
        // The answer arrives later in JackpotActivity.onRequestPermissionsResult with this
        // requestCode.
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * 設定画面へ遷移する
     */
    public void openSettings() {
        Activity a = UnityPlayer.currentActivity;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", a.getPackageName(), null));
        // Returning from settings lands in JackpotActivity.onActivityResult, which rechecks the
        // permission held in its mPermission field.
        a.startActivityForResult(intent, JackpotActivity.REQUEST_SETTINGS);
    }


    /**
     * 許諾リクエスト成功処理
     */
    public void handlePermissionGranted() {
        // Each handler does nothing when no listener is set, that is before startRequestPermission
        // or after dispose.
        if (mListener != null) {
            mListener.requestPermissionGranted();
        }
    }

    /**
     * 許諾拒否連呼された場合
     */
    public void handlePermissionDenied() {
        if (mListener != null) {
            mListener.requestPermissionDenied();
        }
    }

    /**
     * 許諾が必要な場合
     */
    public void handlePermissionNeedExplain(PermissionExplainType type, String permission) {
        if (mListener != null) {
            mListener.requestPermissionNeedExplain(type.getType(), permission);
        }
    }


    /**
     * 破棄処理
     */
    public void dispose() {
        // The instance stays in the holder; only results arriving later are dropped.
        mListener = null;
    }

}
