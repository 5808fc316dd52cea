/*
 * Robolectric tests that drive AppMain2Activity and the bridge classes it sets up, and check
 * outcomes through a shared list of recorded callback names. setUp enters Ext in the app's
 * meta-data before any activity is built. start() builds a fully set-up activity and then empties
 * the list, so each test sees only the events it causes. Global defaults that a test changes, such
 * as locale and time zone, are put back in a finally block.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.mellelia.magatsu.AppMain2Activity;
import com.mellelia.magatsu.plugin.DeviceInfoUtils;
import com.unity3d.player.UnityPlayer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Safe area, permissions, signing hash, device info, reroll id and the player swap, through AppMain2Activity. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Static so that Ext's static methods, which the activity calls without a test instance,
     * record into the same list as the listeners do.
     */
    static final List<String> got = new ArrayList<>();

    /** Extension class named in meta-data, as a game would add one. */
    public static class Ext {
        /**
         * Recorded when the activity forwards a pause or resume to extension classes; the
         * multi-window test looks for both names.
         */
        public static void onPause() { got.add("onPause"); }
        public static void onResume() { got.add("onResume"); }
    }

    private PackageManager pm;
    private Bundle metaData;

    @Before
    public void setUp() {
        // The list is static and outlives each test, so it is emptied before each one.
        got.clear();
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        metaData = shadowOf(pm).getInternalMutablePackageInfo("net.cynoro.magatsuTW").applicationInfo.metaData;
        // Using Ext's binary class name as a meta-data key is what makes the activity call Ext's
        // onPause and onResume.
        metaData.putString(Ext.class.getName(), "com.mellelia.jackpot.JackpotActivityProxy");
    }

    private static AppMain2Activity start() {
        // setup() takes the activity through create, start, resume and visible, so startup
        // callbacks are recorded first and then cleared on the next line.
        AppMain2Activity a = Robolectric.buildActivity(AppMain2Activity.class).setup().get();
        got.clear();
        return a;
    }

    /**
     * Records each permission outcome; explain entries carry the type number and then the
     * permission, e.g. "explain0 android.permission.CAMERA".
     */
    private final PermissionListener listener = new PermissionListener() {
        public void requestPermissionGranted() { got.add("granted"); }
        public void requestPermissionDenied() { got.add("denied"); }
        public void requestPermissionNeedExplain(int type, String p) { got.add("explain" + type + " " + p); }
    };

    @Test
    public void safeAreaFollowsCutoutAndPlayerSize() {
        UnityPlayer player = ((JackpotActivity) start()).getUnityPlayer();
        Map<String, Float> s = DeviceInfoUtils.SafeAreaInfos;
        // Cleared so the assertions see only the values written by this layout and these insets.
        s.clear();
        DeviceInfoUtils.IsSafeAreaInfoChanged = false;
        player.layout(0, 0, 1080, 2340);
        // The global layout pass lets the activity read the player's 1080 by 2340 size before any
        // insets arrive.
        player.getViewTreeObserver().dispatchOnGlobalLayout();
        player.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build());
        // An 80-pixel top cutout gives y and safeInsetTop 80, bottom inset 0, a full size of 1080
        // by 2340, and a safe size of 1080 by 2340 - 80 = 2260.
        assertEquals("[0.0, 80.0, 80.0, 0.0, 1080.0, 2340.0, 1080.0, 2260.0]", String.valueOf(List.of(s.get("x"),
                s.get("y"), s.get("safeInsetTop"), s.get("safeInsetBottom"), s.get("fullWidth"), s.get("fullHeight"),
                s.get("width"), s.get("height"))));
        assertTrue(DeviceInfoUtils.IsSafeAreaInfoChanged);

        // Insets without a cutout reset the offset to 0 and the safe height to the full 2340.
        player.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(0f, s.get("y"), 0f);
        assertEquals(2340f, s.get("height"), 0f);
    }

    @Test
    public void multiWindowPauseAndResumeReachExtensionClasses() {
        ActivityController<AppMain2Activity> c = Robolectric.buildActivity(AppMain2Activity.class).setup();
        // Pausing and resuming while in multi-window mode must still reach Ext's static methods.
        shadowOf(c.get()).setInMultiWindowMode(true);
        got.clear();
        c.pause().stop().start().resume();
        assertTrue(got.toString(), got.contains("onPause") && got.contains("onResume"));
    }

    @Test
    public void permissionAlreadyGranted() {
        start();
        // With the permission already granted, the listener's only callback is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        PermissionRequest.getInstance().startRequestPermission(CAMERA, listener);
        assertEquals(List.of("granted"), got);
    }

    @Test
    public void permissionBranches() {
        AppMain2Activity a = start();
        ShadowActivity sa = shadowOf(a);
        PermissionRequest r = PermissionRequest.getInstance();
        r.startRequestPermission(CAMERA, listener);
        // The first request goes out under REQUEST_PERMISSION_FIRST.
        assertEquals(JackpotActivity.REQUEST_PERMISSION_FIRST, sa.getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, new String[0], new int[0]); // cancelled
        String[] p = {CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Denial of the first request while a rationale should be shown gives explain0; denial of
        // the final request then gives denied.
        shadowOf(pm).setShouldShowRequestPermissionRationale(CAMERA, true);
        a.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, p, denied);
        a.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FINAL, p, denied);
        // The second request and its denial without a rationale together add explain1 and then
        // explain2.
        r.startRequestPermission(CAMERA, listener);
        shadowOf(pm).setShouldShowRequestPermissionRationale(CAMERA, false);
        a.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, p, denied);
        assertEquals(List.of("denied", "explain0 " + CAMERA, "denied", "explain1 " + CAMERA, "explain2 " + CAMERA), got);

        got.clear();
        // openSettings starts the app's details page in system settings for a result, with
        // REQUEST_SETTINGS and a package: URI.
        r.openSettings();
        ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        assertEquals(JackpotActivity.REQUEST_SETTINGS, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + a.getPackageName()), settings.intent.getData());
        // Coming back from settings without the permission reports denied; after the grant, a
        // second return reports granted.
        sa.receiveResult(settings.intent, 0, null);
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        r.openSettings();
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, 0, null);
        assertEquals(List.of("denied", "granted"), got);

        // After dispose the listener is dropped, so a further result adds nothing and the count
        // stays 2.
        r.dispose();
        a.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, p, denied);
        assertEquals(2, got.size());
    }

    @Test
    public void signingCertificateHashes() throws Exception {
        start();
        // With no signing certificate on the package, open() gives a generator that is not
        // available and returns null for index 0.
        SignGenerator none = SignGenerator.open();
        assertFalse(none.available());
        assertNull(none.get(0));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=core test");
        // A self-signed RSA certificate, DER-encoded, becomes the package's only signature.
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L),
                name, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))
                .getEncoded();
        shadowOf(pm).getInternalMutablePackageInfo("net.cynoro.magatsuTW").signatures = new Signature[] {new Signature(der)};

        SignGenerator g = SignGenerator.open();
        // Indexes 0, 1 and 2 give the MD5, SHA-1 and SHA-256 digests of the certificate bytes, in
        // the lowercase hex that hex() builds.
        assertEquals(hex("MD5", der), g.get(0));
        assertEquals(hex("SHA-1", der), g.get(1));
        assertEquals(hex("SHA-256", der), g.get(2));
        // close() leaves the generator not available.
        g.close();
        assertFalse(g.available());
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            // %02x on a byte prints its unsigned value as two lowercase digits, e.g. -1 gives "ff"
            // and 10 gives "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void deviceInfo() {
        AppMain2Activity a = start();
        // With external storage mounted, both persistent paths must be absolute, existing
        // directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String internal = UnityBridge.getInternalPersistentDirectoryPath();
        String external = UnityBridge.getExternalPersistentDirectoryPath();
        assertTrue(new File(internal).isDirectory() && new File(internal).isAbsolute());
        assertTrue(new File(external).isDirectory() && new File(external).isAbsolute());
        // While the external cache can be written, it is the cache directory.
        assertEquals(a.getExternalCacheDir().getAbsolutePath(), UnityBridge.getCacheDirectory());
        File probe = new File(a.getExternalCacheDir(), "__verify_write");
        // With a directory of this name already present, the external cache counts as not
        // writable, so getCacheDirectory falls back to the internal cache.
        assertTrue(probe.mkdir());
        assertEquals(a.getCacheDir().getPath(), UnityBridge.getCacheDirectory());
        assertFalse(UnityBridge.isWritable(a.getExternalCacheDir().getPath()));
        assertTrue(UnityBridge.isWritable(internal));

        // Registers 100 blocks, 50 free and 40 available at the external storage root; the test
        // checks only that the result is positive.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
        assertTrue(UnityBridge.getDiskFreeSpace() > 0);

        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // Locale and time zone are process-wide, so finally restores them even when the assertion
        // fails.
        try {
            Locale.setDefault(Locale.JAPAN);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Locale.JAPAN gives the string ja_JP, country JP and language ja; the zone is
            // reported by its id.
            assertEquals("ja_JP JP ja Asia/Tokyo", UnityBridge.getDefaultLocaleString() + " "
                    + UnityBridge.getDefaultLocaleCountry() + " " + UnityBridge.getDefaultLocaleLanguage() + " "
                    + UnityBridge.getDeviceTimeZone());
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
        ShadowBuild.setVersionRelease("14.1");
        assertEquals("14.1", UnityBridge.getOsVersion());

        // A sticky broadcast stays readable after it is sent: status charging maps to 1, level 57
        // passes through unchanged, and temperature 315 reads as 31.5, so it is divided by 10.
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        assertEquals(1, UnityBridge.getBatteryStatus());
        assertEquals(57, UnityBridge.getBatteryLevel());
        assertEquals(31.5f, UnityBridge.getBatteryTemperature(), 0f);
    }

    @Test
    public void batteryStatusMapping() {
        AppMain2Activity a = start();
        // Before any battery broadcast, the status is 0.
        assertEquals(0, UnityBridge.getBatteryStatus());
        // Discharging and not charging both map to 2, full maps to 4 and unknown to 0; each new
        // sticky broadcast replaces the previous one.
        int[][] cases = {{BatteryManager.BATTERY_STATUS_DISCHARGING, 2}, {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 2},
                {BatteryManager.BATTERY_STATUS_FULL, 4}, {BatteryManager.BATTERY_STATUS_UNKNOWN, 0}};
        for (int[] c : cases) {
            a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, c[0]));
            assertEquals("status " + c[0], c[1], UnityBridge.getBatteryStatus());
        }
    }

    @Test
    public void rerollIdIsAndroidId() {
        AppMain2Activity a = start();
        Listener l = new Listener() {
            public void onSuccess(String result) { got.add("ok " + result); }
            public void onFailure(String message) { got.add("failure"); }
        };
        // A set ANDROID_ID goes to onSuccess unchanged; once it is null, onFailure is called
        // instead.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b");
        UnityBridge.getResemaraDetectionId(l);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        UnityBridge.getResemaraDetectionId(l);
        assertEquals(List.of("ok 5f3c2a1b", "failure"), got);
    }

    @Test
    public void jackpotUnityPlayerFollowsMetaData() {
        // With the meta-data flag true, the player is a JackpotUnityPlayer and the first child of
        // the content view.
        metaData.putBoolean("com.mellelia.jackpot.UseJackpotUnityPlayer", true);
        AppMain2Activity a = start();
        ViewGroup content = a.findViewById(android.R.id.content);
        assertTrue(((JackpotActivity) a).getUnityPlayer() instanceof JackpotUnityPlayer);
        assertSame(((JackpotActivity) a).getUnityPlayer(), content.getChildAt(0));

        // A false flag, or no meta-data at all, gives the plain UnityPlayer.
        metaData.putBoolean("com.mellelia.jackpot.UseJackpotUnityPlayer", false);
        assertEquals(UnityPlayer.class, ((JackpotActivity) start()).getUnityPlayer().getClass());
        shadowOf(pm).getInternalMutablePackageInfo("net.cynoro.magatsuTW").applicationInfo.metaData = null;
        assertEquals(UnityPlayer.class, ((JackpotActivity) start()).getUnityPlayer().getClass());
    }
}
