/*
 * Tests LocalPushUtil against Robolectric's notification and package managers and the test
 * WorkManager. setUp launches the game activity, which scheduling goes through, and installs the
 * test WorkManager. Each scheduled push becomes work tagged with its push time, which scheduled
 * looks up. The test driver's setInitialDelayMet runs that work at once, so the posted
 * notification can be read back. Other tests cover the settings check and shortcut, the channel,
 * cancelling everything and the permission alert's callback.
 */
package com.dravorio.find.differences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushUtilTest {
    private UnityPlayerActivity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Launching the game's activity sets UnityPlayer.currentActivity, through which pushes are scheduled.
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Installed before any push is scheduled; delayed work then runs only when the test driver
        // says its delay is met.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity);
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private static String inMinutes(int minutes) {
        // The format has only minute precision, as the push times do. 60000L keeps the product a
        // long, and a negative count gives a past time.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    private List<WorkInfo> scheduled(String pushTime) throws Exception {
        // Blocks on the future; an empty list means no work was ever tagged with that string.
        return WorkManager.getInstance(activity).getWorkInfosByTag(pushTime).get();
    }

    @Test
    public void checkNotifySettingAnswersWhatTheDeviceSays() {
        notifications.setNotificationsEnabled(false);
        assertFalse(LocalPushUtil.checkNotifySetting(activity));
        notifications.setNotificationsEnabled(true);
        assertTrue(LocalPushUtil.checkNotifySetting(activity));
    }

    @Test
    public void jumpToNotificationSettingOpensTheAppsNotificationSettingsOrElseItsDetails() {
        LocalPushUtil.jumpToNotificationSetting(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // A device without that screen: the app details screen is opened instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settings);
        LocalPushUtil.jumpToNotificationSetting(activity);
        // filterEquals compares action, data and component among others, so the fallback must
        // carry this app's package URI as well as the action.
        assertTrue(details.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void createNotificationChannelCreatesDailyNew() {
        // The channel is stored under the id "DailyNew", with the passed strings as its name and
        // description.
        LocalPushUtil.createNotificationChannel(activity, "Daily", "New puzzles");
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("DailyNew");
        assertEquals("Daily", channel.getName().toString());
        assertEquals("New puzzles", channel.getDescription());
    }

    @Test
    public void scheduledPushesPostWhenTheirDelayIsMet() throws Exception {
        File image = new File(activity.getCacheDir(), "push.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real PNG is written to disk so the image path can be decoded into the large icon
            // and the big picture.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String first = inMinutes(90);
        String second = inMinutes(120);
        // The arguments are title, text, push id, push type, time and image path, then the pic,
        // topic and content ids; all the ids reappear in the tap intent's extra.
        LocalPushUtil.scheduleNotification("Title", "Text", "7", "daily", first, image.getPath(), "p3", "t4", "c5");
        LocalPushUtil.scheduleNotification("Other", "More", "8", "daily", second, "", "p3", "t4", "c5");

        WorkInfo work = scheduled(first).get(0);
        // The time string drops seconds, so the real delay is up to a minute short of 90 minutes.
        // For example, 14:30:40 plus 90 min formats as 16:00, a delay of 89 min 20 s. The 2 s
        // tolerance covers the time between scheduling and this line.
        long delay = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(first).getTime() - System.currentTimeMillis();
        assertTrue(Math.abs(work.getInitialDelayMillis() - delay) < 2000);
        assertEquals(0, notifications.size());

        WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(work.getId());
        // Each notification is posted with its push time as tag and id 0, so every time gets its
        // own entry.
        Notification posted = notifications.getNotification(first, 0);
        assertEquals("DailyNew", posted.getChannelId());
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(activity.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
        // A tap opens the game activity with every push field packed into one query-style string
        // under PUSH_UNITY_PARA_KEY.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("com.dravorio.find.differences.UnityPlayerActivity", tap.getComponent().getClassName());
        assertEquals("push_id=7&push_type=daily&pic_id=p3&push_time=" + first + "&topic_id=t4&content_type=c5",
                tap.getStringExtra("PUSH_UNITY_PARA_KEY"));

        WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(scheduled(second).get(0).getId());
        Notification other = notifications.getNotification(second, 0);
        assertEquals("Other", other.extras.getString(Notification.EXTRA_TITLE));
        // An empty image path still posts, just without a large icon.
        assertNull(other.getLargeIcon());
        assertEquals(2, notifications.size());
    }

    @Test
    public void aPastOrUnreadableTimeSchedulesNothing() throws Exception {
        String past = inMinutes(-5);
        // A time that has already passed and one that does not parse as yyyy/MM/dd HH:mm both
        // produce no work at all.
        LocalPushUtil.scheduleNotification("Title", "Text", "7", "daily", past, "", "p3", "t4", "c5");
        LocalPushUtil.scheduleNotification("Title", "Text", "7", "daily", "tomorrow", "", "p3", "t4", "c5");
        assertTrue(scheduled(past).isEmpty());
        assertTrue(scheduled("tomorrow").isEmpty());
    }

    @Test
    public void removeAllLocalPushCancelsWhatWasScheduled() throws Exception {
        String time = inMinutes(90);
        LocalPushUtil.scheduleNotification("Title", "Text", "7", "daily", time, "", "p3", "t4", "c5");
        LocalPushUtil.removeAllLocalPush();
        // Cancelled work stays listed, with state CANCELLED, and never posts.
        assertEquals(WorkInfo.State.CANCELLED, scheduled(time).get(0).getState());
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushAlertButtonsReportTheChoice() {
        List<Boolean> answers = new ArrayList<>();
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            LocalPushUtil.showPushAlert(activity, answers::add, "Stay tuned", "Allow notifications?", "Settings", "Later");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Stay tuned", shadowOf(dialog).getTitle().toString());
            assertEquals("Allow notifications?", shadowOf(dialog).getMessage().toString());
            assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(button).performClick();
            // Drains the main looper so anything the click posted has run before the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true, false), answers);
        // Only the positive button opened the notification settings: one started activity, then
        // none.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
