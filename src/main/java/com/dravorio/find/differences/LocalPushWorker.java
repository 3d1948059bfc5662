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

import androidx.core.app.i_2;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.e_2;

/**
 * Runs at the scheduled time and posts a notification from the input data written by
 * LocalPushUtil.
 */
public class LocalPushWorker extends Worker {
    public LocalPushWorker(
            Context appContext,
            WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public ListenableWorker.a doWork() {
        PushNow(getInputData());
        // Success is reported even when PushNow returns early, so the work is never retried.
        return ListenableWorker.a.c(); // always reports success
    }

    private void PushNow(e_2 data) {
        Context context = getApplicationContext();
        if (context == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        int iconId;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            iconId = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent();
        // The target is built from the package name, so it only resolves while the activity class
        // lives at <package>.UnityPlayerActivity.
        intent.setClassName(context, context.getPackageName() + ".UnityPlayerActivity");
        intent.putExtra(LocalPushUtil.PUSH_UNITY_PARA_KEY, data.j(LocalPushUtil.PUSH_UNITY_PARA_KEY));
        // FLAG_IMMUTABLE exists from API 23, and API 31 and later require either it or
        // FLAG_MUTABLE.
        int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlag = pendingFlag | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, data.h(LocalPushUtil.PUSH_REQUEST_CODE_KEY, 0), intent, pendingFlag);
        i_2.e_2 notificationBuilder = new i_2.e_2(context);
        notificationBuilder.f(true);
        notificationBuilder.l(-1);
        notificationBuilder.l(5);
        notificationBuilder.i(pendingIntent);
        notificationBuilder.g(LocalPushUtil.NOTIFICATION_CHANNEL_ID);
        notificationBuilder.v(System.currentTimeMillis());
        notificationBuilder.r(iconId);

        String NotificationTitle = data.j(LocalPushUtil.PUSH_TITLE_KEY);
        String NotificationContent = data.j(LocalPushUtil.PUSH_TEXT_KEY);
        String NotificationImagePath = data.j(LocalPushUtil.PUSH_IMAGE_PATH_KEY);
        notificationBuilder.k(NotificationTitle);
        notificationBuilder.j(NotificationContent);
        if (NotificationImagePath != null && !NotificationImagePath.isEmpty()) {
            // decodeFile returns null when the file is missing or unreadable.
            Bitmap bitmap = BitmapFactory.decodeFile(NotificationImagePath);
            notificationBuilder.o(bitmap);
            i_2.b Style = new i_2.b();
            Style.h(bitmap);
            notificationBuilder.t(Style);
        }

        // About to create the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // Tagged by push time with the fixed id 0, so two pushes for the same time replace
            // each other while different times coexist.
            notificationManager.notify(data.j(LocalPushUtil.PUSH_TIME_KEY), notificationId, notificationBuilder.b());
        }

    }
}
