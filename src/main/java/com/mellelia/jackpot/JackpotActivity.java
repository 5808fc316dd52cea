/*
 * Runs the Unity activity and forwards its lifecycle calls to extension classes. onCreate,
 * onNewIntent, onResume and onStop each call the superclass first and then invokeMethod, which
 * calls a public static method of the same name and parameter types on every class from
 * getActivityClasses. That list is built once, from getDefaultClasses plus classes named by
 * manifest meta-data keys. The activity also serves as the InstanceHolder that
 * PermissionRequest.getInstance reads, and it routes permission-dialog and settings-screen results
 * back to that PermissionRequest, with mPermission carrying the permission name between them and
 * across state saves.
 */
package com.mellelia.jackpot;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JackpotActivity extends UnityPlayerActivity implements InstanceHolder {
    //onActivityResult のときの request code
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 20000;
    /**
     * FIRST and FINAL share one branch in onRequestPermissionsResult and differ only when a
     * rationale can still be shown: FIRST then asks for a Normal explanation, FINAL reports a
     * denial.
     */
    public static final int REQUEST_PERMISSION_FINAL = 10002;
    public static final int REQUEST_PERMISSION_FIRST = 10001;//許諾ダイアログから コールバック(requestCode指定)が可能
    public static final int REQUEST_SETTINGS = 10003;//本体設定

    //保存データのidentifier
    private static final String STATE_PERMISSION = "permission";

    //拡張クラス
    private ArrayList<Class> mActivityClasses;

    //インスタンス保持クラス
    private InstanceHolderImpl mInstanceHolderImpl;

    //許諾リクエストのパーミッション
    private String mPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate(Bundle)");
        super.onCreate(savedInstanceState);
        // This first forwarded call also creates mInstanceHolderImpl, so the InstanceHolder
        // methods work from here on; extensions run before the player swap below.
        invokeMethod("onCreate", new Class[] { Bundle.class }, new Object[] { savedInstanceState });

        // override mUnityPlayer
        ApplicationInfo ai = null;
        try {
            PackageManager pm = getPackageManager();
            ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e.getMessage(), e);
            // Without application info the player swap is skipped, but the extensions have already
            // run.
            return;
        }

        // A missing flag, or no meta-data at all, reads as false and keeps the superclass player.
        // When true, the new player replaces the content view and takes focus.
        if (ai.metaData != null && ai.metaData.getBoolean("com.mellelia.jackpot.UseJackpotUnityPlayer")) {
            mUnityPlayer = new JackpotUnityPlayer(this);
            setContentView(mUnityPlayer);
            mUnityPlayer.requestFocus();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("onNewIntent(Intent)");
        super.onNewIntent(intent);
        invokeMethod("onNewIntent", new Class[] { Intent.class }, new Object[] { intent });
    }

    @Override
    protected void onResume() {
        Log.d("onResume()");
        super.onResume();
        invokeMethod("onResume", new Class[] {}, new Object[] {});
    }

    @Override
    protected void onStop() {
        Log.d("onStop()");
        super.onStop();
        invokeMethod("onStop", new Class[] {}, new Object[] {});
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so onActivityResult can still check the same permission if the activity is
        // recreated while the settings screen is open.
        savedInstanceState.putString(STATE_PERMISSION, mPermission);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPermission = savedInstanceState.getString(STATE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entries of permissions and grantResults are read, as
        // PermissionRequest.requestPermission asks for one permission at a time. Example: denied
        // with a rationale showable gives Normal for FIRST and a denial for FINAL; denied with no
        // rationale possible gives OpenSettings for either code.
        switch (requestCode) {
            case JackpotActivity.REQUEST_PERMISSION_FIRST:
            case JackpotActivity.REQUEST_PERMISSION_FINAL:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //コールバックに通知する
                    PermissionRequest.getInstance().handlePermissionGranted();

                } else if (permissions.length == 0) {
                    // A cancelled request names no permission: it is not granted.
                    PermissionRequest.getInstance().handlePermissionDenied();

                } else {

                    // Kept in the field so a later REQUEST_SETTINGS result checks this same
                    // permission.
                    mPermission = permissions[0];

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, mPermission)) {
                        //「今後表示しない」にチェック時 Or デバイスポリシーにより許可されていない場合
                        //PermissionがDeniedの場合は、falseになります。

                        PermissionRequest
                            .getInstance()
                            .handlePermissionNeedExplain(PermissionExplainType.OpenSettings, mPermission);

                    } else {
                        if (requestCode == REQUEST_PERMISSION_FIRST) {
                            //許諾拒否されなかった

                            PermissionRequest
                                .getInstance()
                                .handlePermissionNeedExplain(PermissionExplainType.Normal, mPermission);

                        } else if (requestCode == REQUEST_PERMISSION_FINAL) {
                            //許諾拒否された場合

                            //コールバックに通知する
                            PermissionRequest.getInstance().handlePermissionDenied();

                        }

                    }

                }
                // Returning here keeps these two codes away from the superclass handler.
                return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only REQUEST_SETTINGS is handled; resultCode is not used, the permission itself is
        // checked again instead.
        switch (requestCode) {
            case REQUEST_SETTINGS:
                //本体設定画面から戻ってきた時

                // 0 :Granted
                // -1:Denied
                int permissionCheck = PermissionChecker.checkSelfPermission(getApplicationContext(), mPermission);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    //許諾されていない場合

                    //コールバックに通知する
                    PermissionRequest.getInstance().handlePermissionDenied();

                } else {
                    //許諾されていた場合

                    //コールバックに通知する
                    PermissionRequest.getInstance().handlePermissionGranted();

                }

                break;

        }
    }

    //
    // Implementation of InstanceHolder
    //

    @Override
    public void set(String name, Object instance) {
        // Delegates to the holder that invokeMethod creates on first use, so these methods rely on
        // onCreate having run.
        mInstanceHolderImpl.set(name, instance);
    }

    @Override
    public Object get(String name) {
        return mInstanceHolderImpl.get(name);
    }

    @Override
    public void remove(String name) {
        mInstanceHolderImpl.remove(name);
    }

    //
    // Others
    //

    protected Class[] getDefaultClasses() {
        // These classes come first in the list, ahead of any meta-data class, and a subclass can
        // override this to change them.
        return new Class[]{JackpotActivityCallback.class};
    }

    private List<Class> getActivityClasses() {
        // Built on the first call and cached in mActivityClasses for every later forward.
        if (mActivityClasses != null) {
            return mActivityClasses;
        }
        ApplicationInfo ai = null;
        mActivityClasses = new ArrayList<Class>(Arrays.asList(getDefaultClasses()));
        try {
            PackageManager pm = getPackageManager();
            ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(e.getMessage());
        }

        if (ai != null && ai.metaData != null) {
            for (String key : ai.metaData.keySet()) {
                Object v = ai.metaData.get(key);
                // A class is chosen by its key, not its value: key "a.b.MyProxy" with value
                // "com.mellelia.jackpot.JackpotActivityProxy" adds a.b.MyProxy. Non-string values
                // and other strings are ignored; unloadable names are logged and skipped.
                if (v instanceof String && "com.mellelia.jackpot.JackpotActivityProxy".equals(v)) {
                    try {
                        Class cls = Class.forName(key);
                        mActivityClasses.add(cls);
                    } catch (ClassNotFoundException e) {
                        Log.d(e.getLocalizedMessage(), e);
                    }
                }
            }
        }

        return mActivityClasses;
    }

    private void invokeMethod(String name, Class<?>[] parameterTypes, Object[] args) {
        if (mInstanceHolderImpl == null) {
            mInstanceHolderImpl = new InstanceHolderImpl();
        }
        for (Class cls : getActivityClasses()) {
            Method method = null;
            try {
                // getMethod finds public methods, inherited ones included, and needs exact
                // parameter types; a class without a match is skipped for this call.
                method = cls.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                Log.d(e.getLocalizedMessage(), e);
                continue;
            }
            try {
                // The null receiver means the method must be static. A failure inside it is
                // rethrown unchecked and stops the loop, so later classes do not get this call.
                method.invoke(null, args);
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

}
