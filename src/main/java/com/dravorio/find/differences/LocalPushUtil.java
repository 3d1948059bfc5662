/*
 * Schedules local notifications through WorkManager and handles the notification permission
 * screens. scheduleNotification turns a "yyyy/MM/dd HH:mm" time into a delay in seconds. It then
 * enqueues a one-time LocalPushWorker request whose input carries the title, text, image path,
 * time, a parameter string and a request code, under key names the worker reads back. On Android
 * 8.0 and later, createNotificationChannel has to run before any worker posts, because the worker
 * always uses the "DailyNew" channel. The other helpers check whether notifications are enabled,
 * open the system settings, cancel all scheduled work and show a dialog that reports the user's
 * choice to a listener.
 */
package com.dravorio.find.differences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LocalPushUtil {
    /**
     * LocalPushWorker uses this same channel ID, so a channel must exist under it for
     * notifications to show on API 26 and later.
     */
    static String NOTIFICATION_CHANNEL_ID = "DailyNew";
    /**
     * LocalPushWorker reads these Data keys back by the same names, and PUSH_UNITY_PARA_KEY also
     * names the extra on the launch Intent.
     */
    static String PUSH_TITLE_KEY = "PUSH_TITLE_KEY";
    static String PUSH_TEXT_KEY = "PUSH_TEXT_KEY";
    static String PUSH_IMAGE_PATH_KEY = "PUSH_IMAGE_PATH_KEY";
    static String PUSH_TIME_KEY = "PUSH_TIME_KEY";
    static String PUSH_UNITY_PARA_KEY = "PUSH_UNITY_PARA_KEY";
    static String PUSH_REQUEST_CODE_KEY = "PUSH_REQUEST_CODE_KEY";
    private static int DelayTest = 30;

    /**
     * Reports the app-wide notification switch, not the state of any single channel.
     */
    public static boolean checkNotifySetting(Activity AndroidActivity) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(AndroidActivity);
        return notificationManagerCompat.areNotificationsEnabled();
    }


    /**
     * First tries the per-app notification settings screen, passing the package both as the
     * platform extra and as app_package/app_uid. If starting that screen throws, it logs the error
     * and opens the app's details page instead. An exception from that second start reaches the
     * caller.
     */
    public static void jumpToNotificationSetting(Activity AndroidActivity) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", AndroidActivity.getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", AndroidActivity.getApplicationInfo().uid);
            intent.putExtra("app_package", AndroidActivity.getPackageName());
            intent.putExtra("app_uid", AndroidActivity.getApplicationInfo().uid);
            AndroidActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", AndroidActivity.getPackageName(), null));
            AndroidActivity.startActivity(intent);
        }

    }

    public static void createNotificationChannel(Activity AndroidActivity, String channelName, String channelDescription) {
        Log.e("zcc_test", "createNotificationChannel: ");
        // Notification channels only exist from API 26, so on earlier versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0(API LEVEL 26)
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT); // 注册通道，通道级别
            // A null or empty description leaves the channel without one.
            if (channelDescription != null && !channelDescription.isEmpty()) {
                channel.setDescription(channelDescription);
            }
            NotificationManager notificationManager = AndroidActivity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Catches every exception from scheduling, including a ParseException from a malformed
     * push_time, so the caller gets no sign that nothing was scheduled.
     */
    public static void scheduleNotification(String title, String content, String push_id, String push_type, String push_time, String image_path, String pic_id, String topic_id, String content_type) {
        try {
            scheduleNotificationInternal(title, content, push_id, push_type, push_time, image_path, pic_id, topic_id, content_type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void scheduleNotificationInternal(String title, String content, String push_id, String push_type, String push_time, String image_path, String pic_id, String topic_id, String content_type) throws ParseException {
        // Parsed in the device's default time zone, to the minute.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date ValidatedDate = simpleDateFormat.parse(push_time);
        Date NowDate = new Date();
        // A push_time 90 minutes ahead gives 5,400,000 ms / 1000 = 5400 s. Anything less than one
        // second ahead truncates to 0 and is dropped below.
        long untilExpiredSecond = (ValidatedDate.getTime() - NowDate.getTime()) / 1000;
        if (untilExpiredSecond <= 0) {
            // the push time has already passed
            return;
        }
        Log.e("zcc_test", "scheduleNotification: " + push_time + "  delay: " + untilExpiredSecond);

        // Values are inserted as given, in this fixed order, and a null argument becomes the text
        // "null".
        String unityParameters = String.format("push_id=%s&push_type=%s&pic_id=%s&push_time=%s&topic_id=%s&content_type=%s",
                push_id,
                push_type,
                pic_id,
                push_time,
                topic_id,
                content_type);
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString(PUSH_TITLE_KEY, title);
        dataBuilder.putString(PUSH_TEXT_KEY, content);
        dataBuilder.putString(PUSH_IMAGE_PATH_KEY, image_path);
        dataBuilder.putString(PUSH_TIME_KEY, push_time);
        dataBuilder.putString(PUSH_UNITY_PARA_KEY, unityParameters);
        // The delay in seconds becomes the PendingIntent request code in LocalPushWorker, so two
        // pushes scheduled the same number of seconds ahead share one code.
        dataBuilder.putInt(PUSH_REQUEST_CODE_KEY, (int) untilExpiredSecond);
        Data data = dataBuilder.build();
        OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(LocalPushWorker.class);
        workBuilder.setInitialDelay(untilExpiredSecond, TimeUnit.SECONDS);
        workBuilder.setInputData(data);
        // The same push_time string later becomes the notification tag.
        workBuilder.addTag(push_time);
        OneTimeWorkRequest request = workBuilder.build();
        // With no current Unity activity, the request is built but never enqueued, and nothing is
        // reported.
        Activity AndroidActivity = UnityPlayer.currentActivity;
        if (AndroidActivity != null) {
            WorkManager.getInstance(AndroidActivity).enqueue(request);
        }
    }


    /**
     * cancelAllWork cancels every WorkManager request in the app, not only those created by
     * scheduleNotification.
     */
    public static void removeAllLocalPush() {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity != null) {
            WorkManager.getInstance(currentActivity).cancelAllWork();
        }
    }

    /**
     * The positive button opens the notification settings and then reports true, and the negative
     * button reports false. Dismissing the dialog any other way, such as back or a tap outside,
     * calls neither.
     */
    public static void showPushAlert(final Activity AndroidActivity, final AndroidLocalPushListener pushListener, String title, String details, String title1, String title2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AndroidActivity);

        builder.setTitle(title);
        builder.setMessage(details);

        builder.setPositiveButton(title1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LocalPushUtil.jumpToNotificationSetting(AndroidActivity);
                pushListener.OnPushAlertClicked(true);
            }
        });

        builder.setNegativeButton(title2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pushListener.OnPushAlertClicked(false);
            }
        });

        builder.show();
    }
}
