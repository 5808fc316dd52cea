/*
 * Shows a share-target picker dialog and reports the user's choice to the Unity side, and
 * separately offers one public entry point per share target that builds and starts an Android
 * Intent from UnityPlayer.currentActivity. Each public method hands off to a private overload that
 * takes the activity explicitly. The Facebook and LINE paths go through generateSendIntent, which
 * finds the package's ACTION_SEND activity and throws NotFoundException when it is absent, in
 * which case the Play Store page for that package opens instead. The email path attaches a file as
 * a file URI or a FileProvider content URI depending on API level. Dialog results leave through
 * sendPlatformMessage with an empty payload.
 */
package com.mellelia.jackpot.social.invitation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.mellelia.jackpot.Log;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class SocialInvitation {
    private static final String PLAY_STORE_DETAILS_URI = "market://details?id=";
    /**
     * The percent-encoded share text is appended as the value of the text query parameter.
     */
    private static final String TWITTER_TWEET_URI = "https://twitter.com/intent/tweet?text=";
    /**
     * Matched against activityInfo.packageName in generateSendIntent and reused for the store
     * fallback link.
     */
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    /**
     * These indices must match the position of each entry in the items array built in
     * showShareList; reordering one without the other sends the wrong share message.
     */
    private static final int LIST_ITEM_FACEBOOK = 0;
    private static final int LIST_ITEM_TWITTER = 1;
    private static final int LIST_ITEM_LINE = 2;
    private static final int LIST_ITEM_EMAIL = 3;
    private static final int LIST_ITEM_OTHER = 4;


    /**
     * Dialog creation and display are posted to the activity's UI thread, since Android views must
     * be created and shown there.
     */
    public static void showShareList(@NonNull final String title, @NonNull final String twitterButtonText,
                                     @NonNull final String facebookButtonText, @NonNull final String lineButtonText,
                                     @NonNull final String emailButtonText, @NonNull final String otherButtonText) {
        Log.d("Invitation.showShareList(" + title + ", " + twitterButtonText + ", "
                + facebookButtonText + ", "
                + lineButtonText + ", "
                + emailButtonText + ", "
                + otherButtonText + ")");

        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Facebook comes first here although the parameters list Twitter first; the
                // LIST_ITEM_* indices follow this array, not the parameter order.
                String[] items = {
                        facebookButtonText,
                        twitterButtonText,
                        lineButtonText,
                        emailButtonText,
                        otherButtonText,
                };

                // The ContextThemeWrapper forces the Holo Light dialog theme regardless of the
                // activity's own theme.
                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, android.R.style.Theme_Holo_Light_Dialog))
                        .setTitle(title)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // i is the tapped row, 0 to 4 for the five items; there is no
                                // default branch, so any other index sends nothing.
                                switch (i) {
                                    case LIST_ITEM_FACEBOOK:
                                        sendPlatformMessage("SocialInvitationShareViaFacebook");
                                        break;
                                    case LIST_ITEM_TWITTER:
                                        sendPlatformMessage("SocialInvitationShareViaTwitter");
                                        break;
                                    case LIST_ITEM_LINE:
                                        sendPlatformMessage("SocialInvitationShareViaLine");
                                        break;
                                    case LIST_ITEM_EMAIL:
                                        sendPlatformMessage("SocialInvitationShareViaEmail");
                                        break;
                                    case LIST_ITEM_OTHER:
                                        sendPlatformMessage("SocialInvitationShareViaOther");
                                        break;
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Tapping an item dismisses the dialog without invoking this
                                // listener, so a selection does not also report a cancel.
                                sendPlatformMessage("SocialInvitationCancel");
                            }
                        })
                        .create();
                dialog.show();
            }
        });
    }


    /** 文字列をpercent encodingしてTwitterに投稿 */
    public static void shareViaTwitter(@NonNull final String url) {
        shareViaTwitter(url, UnityPlayer.currentActivity);
    }


    private static void shareViaTwitter(@NonNull final String url, @NonNull final Activity activity) {
        // Uri.encode escapes reserved characters so the whole string stays one parameter value,
        // e.g. "a b&c" becomes "a%20b%26c".
        String tweetUri = TWITTER_TWEET_URI + Uri.encode(url);
        // ACTION_VIEW on the https link lets a browser or an app registered for that link handle
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUri));
        activity.startActivity(intent);
    }


    public static void shareViaLine(@NonNull final String text) {
        shareViaLine(text, UnityPlayer.currentActivity);
    }


    private static void shareViaLine(@NonNull final String text, @NonNull final Activity activity) {
        try {
            Intent intent = generateSendIntent(LINE_PACKAGE_NAME, "text/plain", activity);
            // setFlags replaces any flags on the intent rather than adding to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(intent);
        } catch (NotFoundException e) {
            // Reached when LINE has no matching share activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_DETAILS_URI + LINE_PACKAGE_NAME));
            activity.startActivity(intent);
        }
    }


    public static void shareViaFacebook(@NonNull final String url) {
        shareViaFacebook(url, UnityPlayer.currentActivity);
    }


    private static void shareViaFacebook(@NonNull final String url, @NonNull final Activity activity) {
        try {
            // Unlike the LINE path, no task flags are set here.
            Intent shareIntent = generateSendIntent(FACEBOOK_PACKAGE_NAME, "text/plain", activity);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            activity.startActivity(shareIntent);
        } catch (NotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_DETAILS_URI + FACEBOOK_PACKAGE_NAME));
            activity.startActivity(intent);
        }
    }


    public static void shareViaEmail(@NonNull final String text, @NonNull final String title,
                                     @NonNull final String fileFullPath) {
        shareViaEmail(text, title, fileFullPath, UnityPlayer.currentActivity);
    }

    private static void shareViaEmail(@NonNull final String text, @NonNull final String title,
                                      @Nullable final String fileFullPath, @NonNull final Activity activity) {
        Log.d("SocialInvitation.shareViaEmail(" + text + ", " + title + ", " + fileFullPath + ", activity)");

        Intent intent = new android.content.Intent() ;
        intent.setAction(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type marks the content as an email message.
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        // ファイルを添付する
        if (!TextUtils.isEmpty(fileFullPath)) {
            // Only reached for a non-empty path; with an empty or null path the email is sent
            // without an attachment.
            File file = new File(fileFullPath);
            Uri fileUri = null;

            android.util.Log.d("SyLog", "SdkInt = " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                android.util.Log.d("SyLog", "Android < 7.0");
                fileUri = Uri.fromFile(file);
            } else {
                android.util.Log.d("SyLog", "Android >= 7.0");
                Context applicationContext = activity.getApplicationContext();
                String appPackageName = applicationContext.getApplicationInfo().packageName;
                // The authority is the app's package name plus ".fileprovider" (for package a.b it
                // is a.b.fileprovider) and must match a declared provider; getUriForFile throws
                // IllegalArgumentException when the file lies outside the provider's configured
                // paths.
                fileUri = FileProvider.getUriForFile(applicationContext, appPackageName + ".fileprovider", file);
                android.util.Log.d("SyLog", "AppPackageName = " + appPackageName);
                android.util.Log.d("SyLog", "FileProvider.getUriForFile() End");
            }

                // EXTRA_STREAM carries the attachment URI to the receiving app.
                intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
            }

        // Started directly, without wrapping the intent in a chooser.
        activity.startActivity(intent);
    }


    public static void shareViaOther(@NonNull final String text) {
        shareViaOther(text, UnityPlayer.currentActivity);
    }


    /**
     * Generic ACTION_SEND with no component, so the system decides which app or picker handles it.
     */
    private static void shareViaOther(@NonNull final String text, @NonNull final Activity activity) {
        Intent intent = new android.content.Intent() ;
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
    }


    /**
     * Queries activities that accept ACTION_SEND for mimeType and returns the intent made explicit
     * for packageName's activity; MATCH_DEFAULT_ONLY keeps only activities declaring
     * CATEGORY_DEFAULT.
     */
    private static @NonNull Intent generateSendIntent(@NonNull final String packageName,
                                                      @NonNull final String mimeType,
                                                      @NonNull final Activity activity) throws NotFoundException {
        final PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);

        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String className = null;
        // The first match in query order wins, so a package with several share activities always
        // gets the first one.
        for (ResolveInfo resInfo : resInfos) {
            ActivityInfo activityInfo = resInfo.activityInfo;
            if (activityInfo.packageName.equals(packageName)) {
                className = activityInfo.name;
                break;
            }
        }

        // No activity of the package handled the query, typically because it is not installed.
        if (className == null) {
            throw new NotFoundException("package name: " + packageName + ", type: " + mimeType);
        }

        // setComponent returns the same intent, now explicit.
        return intent.setComponent(new ComponentName(packageName, className));
    }


    private static void sendPlatformMessage(String message) {
        // Every dialog result carries an empty string as its payload.
        sendPlatformMessage(message, "");
    }


    private static void sendPlatformMessage(String message, String callbackString) {
        // Calls the method named by message on the Unity game object named
        // PlatformMessageReceiver, passing callbackString as its argument.
        UnityPlayer.UnitySendMessage("PlatformMessageReceiver", message, callbackString);
    }
    
}
