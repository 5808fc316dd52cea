package com.mellelia.magatsu.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Safe area of the player view, written by AppMain2Activity and read by the Unity side.
 */
public class DeviceInfoUtils {
    public static Map<String, Float> SafeAreaInfos = new HashMap<>();
    public static boolean IsSafeAreaInfoChanged = false;
}
