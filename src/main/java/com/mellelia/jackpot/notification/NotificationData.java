/*
 * Plain holder for one saved notification's fields, filled through setters and read back through
 * getters. It does no validation, and each field keeps its default (null, false or 0) until it is
 * set.
 */
package com.mellelia.jackpot.notification;

/**
 * One saved local notification, as NotificationUtil.getNotificationData reads it back.
 */
public class NotificationData {
    private String mTitle;
    private String mMessage;
    /**
     * LocalNotification.cancel uses this flag to rebuild the matching PendingIntent, and
     * LocalNotificationReceiver keeps the data after posting only when it is true.
     */
    private boolean mIsRepeat;
    /**
     * Uses Calendar's numbering, Sunday 1 to Saturday 7, because LocalNotification saves it from
     * Calendar.DAY_OF_WEEK.
     */
    private int mDayOfWeek;
    private int mHour;
    private int mMinutes;
    /**
     * Always 0 for weekly notifications, since their calendar's seconds are set to 0 before
     * saving.
     */
    private int mSecond;
    private String mSoundName;
    private String mAttachmentName;
    private String mUserInfo;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public boolean isRepeat() {
        return mIsRepeat;
    }

    public void setIsRepeat(boolean isRepeat) {
        mIsRepeat = isRepeat;
    }

    public void setDayOfWeek(int dayOfWeek) {
        mDayOfWeek = dayOfWeek;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public void setMinutes(int minutes) {
        mMinutes = minutes;
    }

    public void setSecond(int second) {
        mSecond = second;
    }

    public String getSoundName() {
        return mSoundName;
    }

    public void setSoundName(String soundName) {
        mSoundName = soundName;
    }

    public String getAttachmentName() {
        return mAttachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        mAttachmentName = attachmentName;
    }

    /** "key:value,key:value" as saved. */
    public String getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(String userInfo) {
        mUserInfo = userInfo;
    }
}
