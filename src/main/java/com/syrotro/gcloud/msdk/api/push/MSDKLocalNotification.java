package com.syrotro.gcloud.msdk.api.push;

/**
 * A local notification as the game describes it: date yyyyMMdd, hour HH and min mm in local time.
 */
public class MSDKLocalNotification {
    public String date;
    public String hour;
    public String min;
    public String title;
    public String content;
    public int ring;
    public String ringRaw;
    public int vibrate;
    public int lights;
    public int iconType;
    public String iconRes;
    public String activity;
    public String intent;
    public String customContent;
}
