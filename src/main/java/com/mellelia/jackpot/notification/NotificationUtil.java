package com.mellelia.jackpot.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mellelia.jackpot.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for local notifications. Each notification's data is stored as JSON in the
 * default SharedPreferences under "JACKPOT_LOCAL_NOTIFICATION_<id>", and the known ids are kept as
 * one comma-separated string under "JACKPOT_LOCAL_NOTIFICATION_IDS".
 */
public final class NotificationUtil {

    /**
     * indicate intent key for jackpot notification.
     */
    public static final String INTENT_KEY = "jackpot_notification";

    /**
     * Notification ID passed to the notification.
     */
    public static final String INTENT_KEY_NOTIFICATION_ID = "jackpot_notification_id";

    /**
     * indicate intent key for jackpot notification title .
     */
    public static final String INTENT_KEY_TITLE = "title";

    /**
     * indicate intent key for jackpot notification message.
     */
    public static final String INTENT_KEY_MESSAGE = "message";

    /**
     * indicate intent key for jackpot notification user infomation.
     */
    public static final String INTENT_KEY_USER_INFO = "user_info";

    /**
     * indicate intent key for jackpot notification sound name.
     */
    public static final String INTENT_KEY_SOUND_NAME = "sound_name";

    /**
     * indicate intent key for jackpot notification attachment name.
     */
    public static final String INTENT_KEY_ATTACHMENT_NAME = "attachment_name";

    /** prefix of preference key name. */
	private static final String PREF_KEY_NOTIFICATION_PREFIX = "JACKPOT_LOCAL_NOTIFICATION_";

	/** key name of preference array notification ids. */
	private static final String PREF_KEY_NOTIFICATION_IDS = PREF_KEY_NOTIFICATION_PREFIX + "IDS";

	/** key name of jackpot notification title. */
	private static final String JSON_KEY_TITLE = INTENT_KEY_TITLE;

	/** key name of jackpot notification message. */
	private static final String JSON_KEY_MESSAGE = INTENT_KEY_MESSAGE;

	/** key name of jackpot notification user information. */
	private static final String JSON_KEY_USER_INFO = INTENT_KEY_USER_INFO;

	/** key name of jackpot notification sound name. */
	private static final String JSON_KEY_SOUND_NAME = INTENT_KEY_SOUND_NAME;

	/** key name of jackpot notification attachment name. */
	private static final String JSON_KEY_ATTACHMENT_NAME = INTENT_KEY_ATTACHMENT_NAME;

	/** key name of day of week. */
	private static final String JSON_KEY_DAYOFWEEK = "day_of_week";

	/** key name of hour. */
	private static final String JSON_KEY_HOUR = "hour";

	/** key name of minutes. */
	private static final String JSON_KEY_MINUTES = "minutes";

	/** key name of second. */
	private static final String JSON_KEY_SECOND = "second";

	/** key name of is repeat. */
	private static final String JSON_KEY_IS_REPEAT = "is_repeat";

	/**
	 * get notification intent.
	 * @param context context
	 * @param isRepeat repeat
	 * @return notification intent
	 */
    public static synchronized Intent getNotificationIntent(final Context context, final boolean isRepeat) {

        // A PendingIntent is matched on action and component, so cancelling one needs an intent
        // built here with the same isRepeat value.
        Class<?> serviceClass = null;

        // repeating notifications before Android O go to a service, everything else to a broadcast receiver.
        if (isRepeat && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            serviceClass = TimerNotificationService.class;
        } else {
            serviceClass = LocalNotificationReceiver.class;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.setAction("com.mellelia.jackpot.intent.action.LOCALPUSH");
        return intent;
    }

    /**
     * get pending intent.
     * @param context context
     * @param intent intent
     * @param id notification id
     * @param isRepeat repeat
     * @return pending intent
     */
    public static synchronized PendingIntent getPendingIntent(final Context context, final Intent intent, final int id,
    		final boolean isRepeat) {

        PendingIntent pendingIntent = null;
        // The branch must match getNotificationIntent for the same isRepeat, so a service intent
        // is wrapped with getService and a receiver intent with getBroadcast. The notification id
        // is the request code, so each id has its own PendingIntent. FLAG_CANCEL_CURRENT replaces
        // any earlier one with that id.
        if (isRepeat && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
           pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
           pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * save repeatable notification data to preference.
     * @param context context
     * @param notificationId notification id
     * @param title notification title
     * @param message notification message
     * @param dayOfWeek day of week
     * @param hour hour
     * @param minutes minutes
     * @param second second
     * @param soundName name of sound file
     * @param attachmentName name of attachment image file
     * @param isRepeat repeat notification
     * @param userInfos userInfo key
     * @param userInfoValues userInfo value
     * @return is success?
     */
    public static synchronized boolean saveNotificationData(final Context context, final int notificationId,
                                                     final String title, final String message, final int dayOfWeek,
                                                     final int hour, final int minutes, final int second,
                                                     final String soundName, final String attachmentName,
                                                     final boolean isRepeat, String[] userInfos, String[] userInfoValues) {

        // The keys written here are the ones getNotificationData reads back, so renaming a key
        // leaves already saved entries unreadable. A null sound or attachment name removes that
        // key from the object instead of storing a value.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_KEY_TITLE, title);
            jsonObject.put(JSON_KEY_MESSAGE, message);
            jsonObject.put(JSON_KEY_DAYOFWEEK, dayOfWeek);
            jsonObject.put(JSON_KEY_HOUR, hour);
            jsonObject.put(JSON_KEY_MINUTES, minutes);
            jsonObject.put(JSON_KEY_SECOND, second);
            jsonObject.put(JSON_KEY_SOUND_NAME, soundName);
            jsonObject.put(JSON_KEY_ATTACHMENT_NAME, attachmentName);
            jsonObject.put(JSON_KEY_IS_REPEAT, isRepeat);

            // user infomation.
            String userInfoStr = convertJsonString(userInfos, userInfoValues);
            jsonObject.put(JSON_KEY_USER_INFO, userInfoStr);
        } catch (JSONException e) {
            Log.e(e.getMessage());
            return false;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(getNotificationDataKey(notificationId), jsonObject.toString());

        // The data entry is committed before its id is listed. If that commit fails, the id is not
        // added.
        return editor.commit() && saveNotificationIds(context, notificationId);
    }

    /**
     * get notification data from preference.
     * @param context context
     * @param notificationId notification id
     * @return NotificationData
     */
    public static synchronized NotificationData getNotificationData(final Context context, final int notificationId) {


        String notificationDataKey = getNotificationDataKey(notificationId);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the entry is absent, empty, or not valid JSON with every required key.
        if (!pref.contains(notificationDataKey)) {
            Log.e("shardPreferences is not contains:" + notificationDataKey);
            return null;
        }

        String json = pref.getString(notificationDataKey, "");
        if ("".equals(json)) {
            Log.e("shardPreferences has not data:" + notificationDataKey);
            return null;
        }

        NotificationData notificationData = new NotificationData();

        try {
            JSONObject jsonObject = new JSONObject(json);

            // Title, message, repeat flag, the time fields and user_info are required. A missing
            // one throws, and the method returns null.
            notificationData.setTitle(jsonObject.getString(JSON_KEY_TITLE));
            notificationData.setMessage(jsonObject.getString(JSON_KEY_MESSAGE));
            notificationData.setIsRepeat(jsonObject.getBoolean(JSON_KEY_IS_REPEAT));
            notificationData.setDayOfWeek(jsonObject.getInt(JSON_KEY_DAYOFWEEK));
            notificationData.setHour(jsonObject.getInt(JSON_KEY_HOUR));
            notificationData.setMinutes(jsonObject.getInt(JSON_KEY_MINUTES));
            notificationData.setSecond(jsonObject.getInt(JSON_KEY_SECOND));

            // These keys are absent when the name was null at save time. isNull is also true for
            // an absent key, so the field is simply left unset.
            if (!jsonObject.isNull(JSON_KEY_SOUND_NAME)) {
                notificationData.setSoundName(jsonObject.getString(JSON_KEY_SOUND_NAME));
            }


            if (!jsonObject.isNull(JSON_KEY_ATTACHMENT_NAME)) {
                notificationData.setAttachmentName(jsonObject.getString(JSON_KEY_ATTACHMENT_NAME));
            }

            notificationData.setUserInfo(jsonObject.getString(JSON_KEY_USER_INFO));

        } catch (JSONException e) {
            Log.e(e.getMessage());
            return null;
        }

        return notificationData;
    }


    /**
     * remove notification data from preference.
     * @param context context
     * @param notificationId notification id
     * @return is success?
     */
    public static synchronized boolean removeNotificationData(final Context context, final int notificationId) {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(getNotificationDataKey(notificationId));

        // The data entry is removed first, then its id. The result is true only if both commits
        // succeed.
        return editor.commit() && removeNotificationId(context, notificationId);
    }

	/**
	 * show notification
	 * @param context context
	 * @param notificationId notification id
	 * @param title title
	 * @param message message
	 * @param soundName sound name
	 * @param attachmentName attachment name
	 * @param userInfo user information
	 */
	public static void notify(final Context context, final Integer notificationId, final String title, final String message,
			final String soundName, final String attachmentName, final String userInfo) {

	    /*
	     * intent
	     */
	    PackageManager pm = context.getPackageManager();
	    String pkgName = context.getPackageName();
		// The intent opens this package's launch activity. The INTENT_KEY extra marks the launch
		// as coming from a notification.
		Intent intent = pm.getLaunchIntentForPackage(pkgName);

		// With SINGLE_TOP, an activity already on top receives onNewIntent instead of a new
		// instance. setFlags replaces any flags the launch intent carried.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(NotificationUtil.INTENT_KEY, true);

        intent.putExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(NotificationUtil.INTENT_KEY_TITLE, title);
        intent.putExtra(NotificationUtil.INTENT_KEY_MESSAGE, message);
        intent.putExtra(NotificationUtil.INTENT_KEY_SOUND_NAME, soundName);
        intent.putExtra(NotificationUtil.INTENT_KEY_ATTACHMENT_NAME, attachmentName);
        intent.putExtra(NotificationUtil.INTENT_KEY_USER_INFO, userInfo);

        // The notification id is the request code, so each id has its own content intent.
        // FLAG_UPDATE_CURRENT swaps in the latest extras when the same id is posted again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationId.intValue(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

	    /*
	     * app info
	     */
	    ApplicationInfo appInfo = null;
	    try {
	    	appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e(e.getMessage());
	    	return;
	    }
	    // With no meta-data at all, every lookup below falls back as for a missing key.
	    if (appInfo.metaData == null) appInfo.metaData = new Bundle();

		// icon
        int iconSmallResId = getSmallIconResourceId(appInfo);
        android.util.Log.d("jackpot", "iconSmallResId:" + iconSmallResId);

        int smallIconColor = getSmallIconColor(context, appInfo);
        android.util.Log.d("jackpot", "smallIconColor:" + smallIconColor);

		int iconLargeResId;
		// A value of 0 means no large icon is configured, and setting one is skipped below.
		iconLargeResId = appInfo.metaData.getInt("com.mellelia.jackpot.notification.large_icon", 0);
		android.util.Log.d("jackpot", "iconLargeResId:" + iconLargeResId);

		// default
		int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
		Uri soundUri = getSoundUri(soundName);
        if (soundUri == Uri.EMPTY) {
        	defaults = defaults | Notification.DEFAULT_SOUND;
        }

        /*
         * notification builder
         */
        Notification notification = null;
        Notification.Builder builder;
        // From O on, sound, lights and vibration come from the notification channel rather than
        // the builder. The channel is created with default importance if it does not exist yet.
        // The system keeps a registered channel's sound, so a custom sound only takes effect
        // when it comes with the notification that creates the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = context.getString(R.string.jackpot_default_notification_channel_id);
            builder = new Notification.Builder(context, channelId);

            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                String channelName = context.getString(R.string.fcm_fallback_notification_channel_label);
                createNotificationChannel(context, channelId, channelName, soundUri);
            }
        } else {
            builder = new Notification.Builder(context);
    	}

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setTicker(title);
        builder.setSmallIcon(iconSmallResId);

        // A large icon is set only when a resource is configured.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && iconLargeResId != 0 ) {
        	builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconLargeResId));
        }

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());


        // Before O, defaults and sound go on the builder. Lollipop and later take AudioAttributes;
        // older versions take a stream type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(defaults);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(smallIconColor);
                builder.setSound(soundUri, getAudioAttributes());
            } else {
                builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
    	    }
        } else {
            builder.setColor(smallIconColor);
        }

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        	// attachmentName is a file path. When the file is missing, the notification is posted
        	// without a picture.
        	if (attachmentName != null && !attachmentName.isEmpty()) {
                // add image.
        		try {
        			File image = new File(attachmentName);
        			Notification.BigPictureStyle imageStyle = new Notification.BigPictureStyle();

        			InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(image));
        			Bitmap bitmap;
        			try {
        				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
        			} finally {
        				in.close();
        			}

                    imageStyle.bigPicture(bitmap);
                    imageStyle.setBigContentTitle(title);
                    builder.setStyle(imageStyle);
				} catch (IOException e) {
					// do nothing.
				}
        	}
        }

    	// build() exists from JELLY_BEAN on; older versions use getNotification().
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		notification = builder.build();
    	} else {
            notification = builder.getNotification();
    	}

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification.
        mNotificationManager.notify(notificationId.intValue(), notification);
    }


    /**
     * save notification id array to preference.
     * @param context context
     * @param id notification id
     * @return is success?
     */
    public static boolean saveNotificationIds(final Context context, final int id) {
        // Appends the id to the stored comma-separated list, with no duplicate check. Example:
        // "3,7" plus 9 gives "3,7,9".
        String idsStr = null;
        String[] ids = getNotificationIds(context);
        if (ids == null) {
        	ids = new String[0];
        }

        List<String> idList = new ArrayList<String>(Arrays.asList(ids));
        idList.add(String.valueOf(id));

        StringBuilder builder = new StringBuilder();
        for(String item : idList) {
        	builder.append(item);
        	builder.append(",");
        }

        // Drops the trailing comma that the loop leaves after the last item.
        idsStr = builder.substring(0, builder.length() - 1);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_KEY_NOTIFICATION_IDS, idsStr);
        return editor.commit();
    }

    /**
     * remove notification id from local notification ids.
     * @param context context
     * @param id notificiation id
     * @return is success?
     */
    public static boolean removeNotificationId(final Context context, final int id) {
        String idsStr = null;
        String[] ids = getNotificationIds(context);
        // Removes every entry equal to the id's decimal form. Example: "3,7,3" minus 3 gives "7".
        // When nothing is left, "" is stored, which getNotificationIds reads as no ids.
        if (ids == null || ids.length == 0) {
        	return true;  // remove is success(id list is empty).
        }

        StringBuilder builder = new StringBuilder();
        for(String item : ids) {
        	if (!String.valueOf(id).equals(item)) {
        		builder.append(item);
        		builder.append(",");
        	}
        }

        if (builder.length() > 0) {
            idsStr = builder.substring(0, builder.length() - 1);
        } else {
        	idsStr = "";
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_KEY_NOTIFICATION_IDS, idsStr);
        return editor.commit();
    }


    /**
     * remove all notification ids.
     * @param context context
     */
    public static void removeAllNotificationIds(final Context context) {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(PREF_KEY_NOTIFICATION_IDS);
        editor.commit();
    }

    /**
     * get notification ids from preference.
     * @param context context
     * @return notification id array
     */
    public static String[] getNotificationIds(final Context context) {
        String idsStr = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent or empty value returns null, not an empty array, so callers must check for
        // null.
        idsStr = pref.getString(PREF_KEY_NOTIFICATION_IDS, "");

        String[] ids = null;
        if (idsStr.length() != 0) {
        	ids = idsStr.split(",");
        }
        return ids;
    }

     /**
     * get sound uri.
     * @param soundName name of sound.
     * @return uri
     */
    private static Uri getSoundUri(final String soundName) {
    	// soundName is a file path. The result stays Uri.EMPTY when the name is null or empty or
    	// the file does not exist, and callers test for that constant.
    	Uri soundUri = Uri.EMPTY;

        if (soundName != null && !soundName.equals("")) {
            File soundFile = new File(soundName);
            if (soundFile.exists()) {
                soundUri = Uri.fromFile(soundFile);
            }
        }

        return soundUri;
    }

    /**
     * get notification data key.
     * @param notificationId notificationid
     * @return key
     */
    private static String getNotificationDataKey(final int notificationId) {
    	// added prefix
        return PREF_KEY_NOTIFICATION_PREFIX + String.valueOf(notificationId);
    }

    /**
     * convert keys and values to a "key:value,key:value" string.
     * @param keys keys
     * @param values values
     * @return joined string
     */
    private static String convertJsonString(final String [] keys, final String[] values) {
    	// Example: keys {"a","b"} with values {"1","2"} gives "a:1,b:2", and empty keys give "".
    	// values must be at least as long as keys.
    	StringBuilder jsonStr = new StringBuilder();
    	for (int i = 0; i < keys.length; i++) {
    		jsonStr.append(keys[i]).append(":").append(values[i]);
    		if(i < keys.length - 1) {
    			jsonStr.append(",");
    		}
    	}
        return jsonStr.toString();
    }

    /**
     * get audio attributes( for android L later)
     * @return AudioAttribute
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AudioAttributes getAudioAttributes() {
        // Lollipop and later only. The legacy stream type keeps routing the same as
        // STREAM_NOTIFICATION on older versions.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .build();
    }

    /**
     * create notification channel.
     *
     * @param context context
     * @param id チャネルID
     * @param name チャネル名
     * @param sound sound uri, Uri.EMPTY for the default sound
     * @return NotificationChannel
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected static NotificationChannel createNotificationChannel(final Context context, final String id, final String name, final Uri sound) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Lights, vibration and sound are set before the channel is registered, because the
        // registered channel is what the system applies.
        NotificationChannel notificationChannel = new NotificationChannel(id,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        if (!sound.equals(Uri.EMPTY)) {
            notificationChannel.setSound(sound, getAudioAttributes());
        }
        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannel;
    }

    /**
     * get small icon resource id.
     * @param appInfo application info
     * @return resource id
     */
    private static int getSmallIconResourceId(final ApplicationInfo appInfo) {
        int iconSmallResId;

        // Lookup order is the jackpot small_icon meta-data, then Firebase's default notification
        // icon, then the application icon.
        iconSmallResId = appInfo.metaData.getInt("com.mellelia.jackpot.notification.small_icon", 0);

        // fall back to the Firebase default notification icon.
        if (iconSmallResId == 0) {
            iconSmallResId = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
        }

        if(iconSmallResId == 0){
            iconSmallResId = appInfo.icon;
        }
        return iconSmallResId;
    }

    /**
     * get small icon color 。
     * @param context context
     * @param appInfo application info
     * @return color.
     */
    private static int getSmallIconColor(final Context context, final ApplicationInfo appInfo) {
        int smallIconColorResId;
        // -1 marks "not resolved". An integer resource whose value is -1 (0xFFFFFFFF) is treated
        // the same way and falls through to the next source.
        int smallIconColor = -1;

        try {
            smallIconColorResId = appInfo.metaData.getInt("com.mellelia.jackpot.notification.small_icon_color", 0);
            if (smallIconColorResId != 0) {
                // The meta-data holds an integer resource id. A stale id throws NotFoundException,
                // which is logged, and the lookup continues with the next source.
                smallIconColor = context.getResources().getInteger(smallIconColorResId);
            }
        } catch (Resources.NotFoundException e) {
            Log.e(e.getMessage());
        }

        if (smallIconColor == -1) {
            try {
                smallIconColorResId = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_color", 0);
                if (smallIconColorResId != 0) {
                    smallIconColor = context.getResources().getInteger(smallIconColorResId);
                }
            } catch (Resources.NotFoundException e) {
                Log.e(e.getMessage());
            }
        }

        if (smallIconColor == -1) {
            // use default color.
            smallIconColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Color.GRAY: Color.TRANSPARENT;
        }

        return smallIconColor;
    }
}
