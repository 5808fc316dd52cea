/*
 * Static helpers that Unity code calls for device facts: storage paths and free space, locale,
 * time zone and OS version, battery state and memory figures. Each reads from
 * UnityPlayer.currentActivity or its application, so a current activity is needed. The storage
 * helpers share two external-storage state checks and a write probe that creates and deletes a
 * __verify_write directory.
 */
package com.mellelia.jackpot;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public class UnityBridge {

    /**
     * 内部データ保存用ディレクトリを取得する
     *
     * @return
     */
    public static String getInternalPersistentDirectoryPath() {
        return UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
    }

    /**
     * 外部データ保存用ディレクトリを取得する
     *
     * @return str
     */
    public static String getExternalPersistentDirectoryPath() {
        // Together the two checks require MEDIA_MOUNTED; read-only or unmounted storage gives
        // null.
        if (!isExternalStorageAvailable() || !isExternalStorageWritable()) {
            return null;
        }

        // getExternalFilesDir can return null, and a directory that does not exist also gives
        // null.
        File f = UnityPlayer.currentActivity.getExternalFilesDir(null);
        if (f != null && f.exists()) {
            return f.getAbsolutePath();
        }

        return null;
    }

    /**
     * キャッシュ用のディレクトリを返す
     *
     * @return
     */
    public static String getCacheDirectory() {
        String path = null;
        // The external cache is used only if the probe below succeeds; otherwise the internal
        // cache path is returned.
        if (isExternalStorageAvailable() && isExternalStorageWritable()) {
            File f = UnityPlayer.currentActivity.getExternalCacheDir();
            if (f != null && f.exists()) {
                path = f.getAbsolutePath();

                final String sdCacheDirTestPath = path + File.separator + "__verify_write";
                File sdCacheDirTest = new File(sdCacheDirTestPath);

                // The && chain stops at the first false step, so delete runs only after mkdir
                // succeeded. mkdir also returns false when __verify_write already exists, which
                // sends the result to the internal cache.
                Boolean canWrite = sdCacheDirTest.mkdir() && sdCacheDirTest.exists()
                        && sdCacheDirTest.isDirectory() && sdCacheDirTest.delete();
                if (!canWrite) {
                    path = null;
                }
            }
        }
        if (path == null) {
            return UnityPlayer.currentActivity.getCacheDir().getPath();
        } else {
            return path;
        }
    }

    /**
     * 端末の空き容量を返す
     *
     * @return type-kb
     */
    @SuppressLint("NewApi")
    public static long getDiskFreeSpace() {
        File filesDir;

        // Space is measured on external storage when mounted writable, else on the data partition;
        // the result is in KB.
        if (isExternalStorageAvailable() && isExternalStorageWritable()) {
            filesDir = Environment.getExternalStorageDirectory();
        } else {
            filesDir = Environment.getDataDirectory();
        }

        StatFs statFs;
        statFs = new StatFs(filesDir.getAbsolutePath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Example: 4096-byte blocks with 1,000,000 available give 4,096,000,000 / 1024 =
            // 4,000,000 KB.
            return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong() / 1024;
        } else {
            // The int getters are cast to long before multiplying, since 4096 times 1,000,000
            // would overflow an int.
            return (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks() / 1024;
        }
    }

    /**
     * 端末の地域設定を取得
     */
    public static String getDefaultLocaleString() {
        return Locale.getDefault().toString();
    }

    /**
     *
     * @return 端末で設定されている国を「ISO 3166-1」で返す
     */
    public static String getDefaultLocaleCountry() {
        try {
            String country = Locale.getDefault().getCountry();
            // Both locale getters return an empty string rather than null; the country is empty
            // for a language-only locale such as "ja".
            if (country == null) {
                country = "";
            }
            return country;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     *
     * @return 端末で設定されている言語を「ISO 639-1」で返す
     */
    public static String getDefaultLocaleLanguage() {
        try {
            String language = Locale.getDefault().getLanguage();
            if (language == null) {
                language = "";
            }
            return language;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // The zone ID such as "Asia/Tokyo", not an offset.
        return tz.getID();
    }

    /**
     *
     * @return os version of String
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * リセマラ検知用IDの作成を開始し、結果はlistenerに通知される
     *
     * @return
     */
    public static ResemaraDetectionIdentifierRequest getResemaraDetectionId(Listener listener)
    {
        // The listener goes to the request's constructor, and creation is started before the
        // request is returned to the caller.
        ResemaraDetectionIdentifierRequest request = new ResemaraDetectionIdentifierRequest(listener);
        request.createResemaraDetectionId();
        return request;
    }

    /**
     * バッテリー状態取得
     *
     * @return
     */
    public static int getBatteryStatus() {
        BatteryStatusKind batteryStatusKind = BatteryStatusKind.Unknown;

        Intent batteryIntent = getBatteryIntent();
        if (batteryIntent == null) {
            return batteryStatusKind.getKindInt();
        }

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // EXTRA_STATUS defaults to -1 when absent, which lands in default as Unknown; NOT_CHARGING
        // is reported as Discharging.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                batteryStatusKind = BatteryStatusKind.Discharging;
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryStatusKind = BatteryStatusKind.Charging;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryStatusKind = BatteryStatusKind.Full;
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                batteryStatusKind = BatteryStatusKind.Unknown;
        }

        return batteryStatusKind.getKindInt();
    }

    /**
     * バッテリー残量取得
     *
     * @return
     */
    public static int getBatteryLevel() {
        Intent batteryIntent = getBatteryIntent();
        if (batteryIntent == null) {
            return 0;
        }
        // The raw EXTRA_LEVEL value, not divided by EXTRA_SCALE; 0 when no battery intent is
        // available.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    /**
     * バッテリー温度取得
     *
     * @return
     */
    public static float getBatteryTemperature() {
        Intent batteryIntent = getBatteryIntent();
        if (batteryIntent == null) {
            return 0.0f;
        }
        // The extra is in tenths of a degree Celsius: 315 becomes 31.5.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
    }

    /**
     * ext storage
     *
     * @return statement
     */
    private static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        // Only the read-only state is rejected here, so unmounted states pass; callers pair this
        // with isExternalStorageAvailable.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        }
        return true;
    }

    /**
     * see getCacheDirectory
     *
     * @param path
     * @return Is path writable?
     */
    public static boolean isWritable(String path) {
        final String sdCacheDirTestPath = path + File.separator + "__verify_write";
        File sdCacheDirTest = new File(sdCacheDirTestPath);

        // Same probe as getCacheDirectory: it creates and removes path/__verify_write, and a
        // leftover directory of that name gives false.
        return sdCacheDirTest.mkdir() && sdCacheDirTest.exists()
               && sdCacheDirTest.isDirectory() && sdCacheDirTest.delete();
    }

    /**
     * 現在の使用メモリを返す(KB)
     *
     * @return
     */
    private static long getUsedMemory() {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getApplication()
                                 .getApplicationContext()
                                 .getSystemService(Context.ACTIVITY_SERVICE);

        int pid[] = { android.os.Process.myPid() };
        Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(pid);

        long useSize = 0;
        for (Debug.MemoryInfo memoryInfo : mi) {
            // getTotalPss is in KB, and the array holds only this process id, so the sum is this
            // process's PSS.
            useSize += memoryInfo.getTotalPss();
        }
        return useSize;
    }

    /**
     * 空きメモリ量を返す(バイト)
     *
     * @return 空きメモリ量(バイト)
     */
    private static long getFreeMemory() {
        ActivityManager activityManager = (ActivityManager)UnityPlayer.currentActivity.getSystemService(
            Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is system-wide available memory in bytes, not this process's share.
        return memoryInfo.availMem;
    }

    /**
     * デバイスの総RAM量を返す(バイト)
     *
     * @return
     */
    private static long getTotalMemory() {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        return outInfo.totalMem;
    }

    /**
     * インストールされたら、起動可能
     *
     * @param appName
     * @param bundleId
     * @return
     */
    private static boolean LaunchApp(String appName, String bundleId) {
        try {
            Context context = UnityPlayer.currentActivity.getApplication().getApplicationContext();
            // Serves only as an installation check: a missing package throws, and the method
            // returns false before any intent is sent.
            context.getPackageManager().getApplicationInfo(bundleId, PackageManager.GET_META_DATA);

            // appName is parsed as the URI to view; failures such as no matching activity are also
            // caught and give false.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Intent getBatteryIntent() {
        Context context = UnityPlayer.currentActivity.getApplication().getApplicationContext();
        // intent filterとconstructerのcontextは、nullでok
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // With a null receiver nothing is registered; the call returns the sticky
        // ACTION_BATTERY_CHANGED intent, or null if none has been broadcast.
        return context.registerReceiver(null, filter);
    }

    /**
     * static classなので、newさせない
     */
    private UnityBridge() {
    }
}
