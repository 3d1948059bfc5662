/*
 * Runs when a request from LocalPushUtil.scheduleNotification comes due and posts one notification
 * built from its input Data. The notification uses the app icon and the "DailyNew" channel. When
 * an image path is given, that image becomes both the large icon and the big picture. Tapping the
 * notification opens this package's UnityPlayerActivity with the parameter string as an extra. The
 * notification's tag is the push time and its ID is 0, so a second push for the same time replaces
 * the first.
 */
package com.dravorio.find.differences;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Data;

public class LocalPushWorker extends Worker {
    public LocalPushWorker(
            Context appContext,
            WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Every way out of PushNow, the early returns included, ends in success, so WorkManager
        // never retries a push.
        PushNow(getInputData());
        return ListenableWorker.Result.success(); // always reports success
    }

    private void PushNow(Data data) {
        Context context = getApplicationContext();
        if (context == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        int iconId;
        try {
            // The small icon is the app's own icon from its ApplicationInfo; if the lookup fails,
            // nothing is posted.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            iconId = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent();
        // The class is named by the app's package name, which equals APPLICATION_ID and this
        // class's package.
        intent.setClassName(context, context.getPackageName() + ".UnityPlayerActivity");
        intent.putExtra(LocalPushUtil.PUSH_UNITY_PARA_KEY, data.getString(LocalPushUtil.PUSH_UNITY_PARA_KEY));
        int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, and from API 31 every PendingIntent must state its
        // mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlag = pendingFlag | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, data.getInt(LocalPushUtil.PUSH_REQUEST_CODE_KEY, 0), intent, pendingFlag);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // This call replaces DEFAULT_ALL from the line above, so the notification keeps sound and
        // lights but not vibration.
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setChannelId(LocalPushUtil.NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(iconId);

        String NotificationTitle = data.getString(LocalPushUtil.PUSH_TITLE_KEY);
        String NotificationContent = data.getString(LocalPushUtil.PUSH_TEXT_KEY);
        String NotificationImagePath = data.getString(LocalPushUtil.PUSH_IMAGE_PATH_KEY);
        notificationBuilder.setContentTitle(NotificationTitle);
        notificationBuilder.setContentText(NotificationContent);
        if (NotificationImagePath != null && !NotificationImagePath.isEmpty()) {
            // decodeFile returns null when the file is missing or can't be decoded, and that null
            // is passed on unchanged.
            Bitmap bitmap = BitmapFactory.decodeFile(NotificationImagePath);
            notificationBuilder.setLargeIcon(bitmap);
            NotificationCompat.BigPictureStyle Style = new NotificationCompat.BigPictureStyle();
            Style.bigPicture(bitmap);
            notificationBuilder.setStyle(Style);
        }

        // About to create the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is always 0, so the push-time tag is the only thing that tells notifications
        // apart.
        int notificationId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            notificationManager.notify(data.getString(LocalPushUtil.PUSH_TIME_KEY), notificationId, notificationBuilder.build());
        }

    }
}
