/*
 * Extends the Firebase-messaging Unity activity with two jobs: keeping
 * DeviceInfoUtils.SafeAreaInfos in line with the screen's usable area, and handling pause and
 * resume differently in multi-window mode. Below Android P a fixed full-screen entry with zero
 * insets is written. On P and later a window-insets listener records cutout insets, and from N a
 * layout listener records the Unity view's size. Each listener recomputes width and height from
 * the latest size and insets and raises IsSafeAreaInfoChanged. In multi-window mode the superclass
 * pause and resume run with the player field cleared, onStop and onStart call them again, and
 * static onPause or onResume methods of manifest-listed classes run by reflection.
 */
package com.mellelia.magatsu;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.mellelia.jackpot.InstanceHolderImpl;
import com.mellelia.jackpot.Log;
import com.mellelia.jackpot.notification.FirebaseMessagingActivity;
import com.mellelia.magatsu.plugin.DeviceInfoUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Unity Activity の拡張
 */
public class AppMain2Activity extends FirebaseMessagingActivity {
	private InstanceHolderImpl mInstanceHolderImpl;
	/**
	 * Result of getActivityClasses, built on the first call and reused afterwards.
	 */
	private ArrayList<Class> mActivityClasses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 安全領域の設定
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
			// Without cutout support the whole display is treated as safe: width equals full width
			// and every inset is zero.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			DeviceInfoUtils.SafeAreaInfos.put("x", 0f);
			DeviceInfoUtils.SafeAreaInfos.put("y", 0f);
			DeviceInfoUtils.SafeAreaInfos.put("width", (float)metrics.widthPixels);
			DeviceInfoUtils.SafeAreaInfos.put("fullWidth", (float)metrics.widthPixels);
			DeviceInfoUtils.SafeAreaInfos.put("height", (float)metrics.heightPixels);
			DeviceInfoUtils.SafeAreaInfos.put("fullHeight", (float)metrics.heightPixels);
			DeviceInfoUtils.SafeAreaInfos.put("safeInsetTop", 0f);
			DeviceInfoUtils.SafeAreaInfos.put("safeInsetBottom", 0f);
			DeviceInfoUtils.SafeAreaInfos.put("safeInsetRight", 0f);
			DeviceInfoUtils.SafeAreaInfos.put("safeInsetLeft", 0f);
		} else {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Lets the window extend into the cutout on short edges, so the insets recorded below
			// mark the areas to avoid.
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);

			mUnityPlayer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
					// Cutout insets are stored in pixels; x and y copy the left and top insets, so
					// the safe rectangle starts at (left, top).
					if (windowInsets != null) {
						if (windowInsets.getDisplayCutout() != null) {
							DisplayCutout safeArea = windowInsets.getDisplayCutout();
							int top = safeArea.getSafeInsetTop();
							int bottom = safeArea.getSafeInsetBottom();
							int right = safeArea.getSafeInsetRight();
							int left = safeArea.getSafeInsetLeft();
							DeviceInfoUtils.SafeAreaInfos.put("x", (float) left);
							DeviceInfoUtils.SafeAreaInfos.put("y", (float) top);
							DeviceInfoUtils.SafeAreaInfos.put("safeInsetTop", (float) top);
							DeviceInfoUtils.SafeAreaInfos.put("safeInsetBottom", (float) bottom);
							DeviceInfoUtils.SafeAreaInfos.put("safeInsetRight", (float) right);
							DeviceInfoUtils.SafeAreaInfos.put("safeInsetLeft", (float) left);
						} else {
							// No cutout is reported, so all insets are zero.
							DeviceInfoUtils.SafeAreaInfos.put("x", 0f);
							DeviceInfoUtils.SafeAreaInfos.put("y", 0f);
							DeviceInfoUtils.SafeAreaInfos.put("safeInsetTop", 0f);
							DeviceInfoUtils.SafeAreaInfos.put("safeInsetBottom", 0f);
							DeviceInfoUtils.SafeAreaInfos.put("safeInsetRight", 0f);
							DeviceInfoUtils.SafeAreaInfos.put("safeInsetLeft", 0f);
						}
						// Width and height are recomputed only once the layout listener has stored
						// a positive full size; until then that listener computes them from these
						// insets. Example: fullHeight 2340 with top 80 and bottom 0 gives height
						// 2260.
						if (DeviceInfoUtils.SafeAreaInfos.containsKey("fullWidth")
								&& DeviceInfoUtils.SafeAreaInfos.get("fullWidth") > 0) {
							DeviceInfoUtils.SafeAreaInfos.put("width",
									DeviceInfoUtils.SafeAreaInfos.get("fullWidth")
											- DeviceInfoUtils.SafeAreaInfos.get("safeInsetLeft")
											- DeviceInfoUtils.SafeAreaInfos.get("safeInsetRight"));
							DeviceInfoUtils.SafeAreaInfos.put("height",
									DeviceInfoUtils.SafeAreaInfos.get("fullHeight")
											- DeviceInfoUtils.SafeAreaInfos.get("safeInsetTop")
											- DeviceInfoUtils.SafeAreaInfos.get("safeInsetBottom"));
							DeviceInfoUtils.IsSafeAreaInfoChanged = true;
						}
					}
					// The insets are passed on unconsumed.
					return windowInsets;
				}
			});
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			final View surfaceView = mUnityPlayer.getView();
			final ViewTreeObserver observer = surfaceView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Missing size keys start at 0 so that the comparison below can unbox them.
					if (!DeviceInfoUtils.SafeAreaInfos.containsKey("fullWidth"))
						DeviceInfoUtils.SafeAreaInfos.put("fullWidth", 0f);
					if (!DeviceInfoUtils.SafeAreaInfos.containsKey("fullHeight"))
						DeviceInfoUtils.SafeAreaInfos.put("fullHeight", 0f);
					// An unchanged size updates nothing, so the changed flag is not raised on
					// every layout pass. The stored Float is unboxed and compared with the int
					// size.
					if (DeviceInfoUtils.SafeAreaInfos.get("fullWidth") == surfaceView.getWidth()
							&& DeviceInfoUtils.SafeAreaInfos.get("fullHeight") == surfaceView.getHeight())
						return;
					DeviceInfoUtils.SafeAreaInfos.put("fullWidth", (float)surfaceView.getWidth());
					DeviceInfoUtils.SafeAreaInfos.put("fullHeight", (float)surfaceView.getHeight());
					// When insets are known, the safe size is the new size minus them; otherwise
					// the full size is used until the insets listener runs. Below P the insets are
					// zero, so width equals the surface width.
					if (DeviceInfoUtils.SafeAreaInfos.containsKey("safeInsetLeft")) {
						DeviceInfoUtils.SafeAreaInfos.put("width", (float)surfaceView.getWidth()
								- DeviceInfoUtils.SafeAreaInfos.get("safeInsetLeft")
								- DeviceInfoUtils.SafeAreaInfos.get("safeInsetRight"));
						DeviceInfoUtils.SafeAreaInfos.put("height", (float)surfaceView.getHeight()
								- DeviceInfoUtils.SafeAreaInfos.get("safeInsetTop")
								- DeviceInfoUtils.SafeAreaInfos.get("safeInsetBottom"));
					} else {
						DeviceInfoUtils.SafeAreaInfos.put("width", (float)surfaceView.getWidth());
						DeviceInfoUtils.SafeAreaInfos.put("height", (float)surfaceView.getHeight());
					}
					DeviceInfoUtils.IsSafeAreaInfoChanged = true;
				}
			});
		}
	}

	@Override
	protected void onPause() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// The player field is cleared only for the superclass call and restored right after
			// it, so onStop still finds it. A NullPointerException from that call is ignored, and
			// the proxy classes' static onPause is then called.
			if (isInMultiWindowMode()) {
				UnityPlayer unityPlayer = mUnityPlayer;
				mUnityPlayer = null;
				try {
					super.onPause();
				} catch (NullPointerException e) {
				}
				mUnityPlayer = unityPlayer;
				invokeMethod("onPause", new Class<?>[]{}, new Object[]{});
				return;
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// Same pattern as onPause: the superclass runs without the player field, then the
			// proxy classes' static onResume is called.
			if (isInMultiWindowMode()) {
				UnityPlayer unityPlayer = mUnityPlayer;
				mUnityPlayer = null;
				try {
					super.onResume();
				} catch (NullPointerException e) {
				}
				mUnityPlayer = unityPlayer;
				invokeMethod("onResume", new Class<?>[]{}, new Object[]{});
				return;
			}
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// In multi-window mode the superclass pause runs here, with the player field restored,
			// before the stop.
			if (isInMultiWindowMode()) {
				super.onPause();
			}
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// In multi-window mode the superclass resume runs again after the start, with the player
		// field set.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			if (isInMultiWindowMode()) {
				super.onResume();
			}
		}
	}

	/**
	 * Reads the declared field named q from the player's class by reflection and returns null when
	 * it is missing or unreadable.
	 */
	private SurfaceView getSurfaceView() {
		UnityPlayer unityPlayer = (UnityPlayer) mUnityPlayer.getView();
		SurfaceView result = null;
		try {
			Field field = unityPlayer.getClass().getDeclaredField("q");
			field.setAccessible(true);
			result = (SurfaceView) field.get(unityPlayer);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
		return result;
	}


	/**
	 * Returns getDefaultClasses() plus each class named by a meta-data key whose value equals the
	 * proxy name string, for example a key holding a class name with that string as its value.
	 * Classes that fail to load are logged and skipped. The list is cached after the first call,
	 * even when meta-data is missing.
	 */
	private List<Class> getActivityClasses() {
		if (mActivityClasses != null) {
			return mActivityClasses;
		}

		// AndroidManifest.xml の meta-data から com.mellelia.jackpot.JackpotActivityProxy 指定のクラスを取得
		mActivityClasses = new ArrayList<>(Arrays.asList(getDefaultClasses()));
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(e.getMessage());
		}
		if (appInfo == null || appInfo.metaData == null) {
			return mActivityClasses;
		}

		String jaCanonicalName = "com.mellelia.jackpot.JackpotActivityProxy";
		Set<String> keys = appInfo.metaData.keySet();
		for (String key : keys) {
			Object value = appInfo.metaData.get(key);
			if (value instanceof String && jaCanonicalName.equals(value)) {
				try {
					Class<?> clazz = Class.forName(key);
					mActivityClasses.add(clazz);
				} catch (ClassNotFoundException e) {
					Log.d(e.getLocalizedMessage(), e);
				}
			}
		}
		return mActivityClasses;
	}

	/**
	 * Calls the named public static method on each class in list order; invoke gets a null target,
	 * so instance methods cannot be reached this way. A class without the method is logged and
	 * skipped, while any other failure stops the loop and is rethrown as a RuntimeException.
	 */
	private void invokeMethod(String name, Class<?>[] parameterTypes, Object[] args) {
		if (mInstanceHolderImpl == null) {
			mInstanceHolderImpl = new InstanceHolderImpl();
		}
		for (Class clazz : getActivityClasses()) {
			Method method = null;
			try {
				method = clazz.getMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				Log.d(e.getLocalizedMessage(), e);
				continue;
			}
			try {
				method.invoke(null, args);
			} catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
