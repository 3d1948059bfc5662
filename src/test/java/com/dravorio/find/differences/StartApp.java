/*
 * Finds what to start by reading the package's manifest through Robolectric's package manager, so
 * it follows whatever the manifest declares. Providers are created first. The launcher activity is
 * then created alone so the early screen can be printed, and then taken on to visible while the
 * looper clock advances.
 */
package com.dravorio.find.differences;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.beldevel.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start, not a test: Robolectric is the device. It creates BaseApplication from the manifest;
 * this creates the manifest's content providers as Android would (InitializationProvider starts
 * WorkManager), launches the MAIN/LAUNCHER activity and prints the screen before and after the
 * Unity stand-in has loaded. Run it alone:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Providers come first because Android creates them before any activity; each is built
        // from its class name under its manifest authority.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // This is the intent a home screen would send, and it is passed on so the activity
        // receives the same intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Only create runs here, so the first print shows the screen before the main looper has
        // run the player's posted load.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        Activity activity = controller.get();
        System.out.println("Screen while the engine loads:");
        print(activity.findViewById(android.R.id.content), "  ");
        controller.start().resume().visible();
        // 300 ms covers removal of the loading view and the splash fade, which
        // UnityPlayerActivityTest shows lasts at least 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        System.out.println("Screen after the engine has loaded:");
        print(activity.findViewById(android.R.id.content), "  ");
        System.out.println("isOnForeground=" + BaseApplication.isOnForeground()
                + " isMainActivityShowing=" + BaseApplication.isMainActivityShowing());
    }

    /**
     * Prints depth-first, indenting two more spaces per level; NO_ID is printed as "no id" because
     * getResourceName would throw for it.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "no id" : view.getResources().getResourceName(view.getId());
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println(indent + view.getClass().getName() + " (" + id + ", " + visibility + ")");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
