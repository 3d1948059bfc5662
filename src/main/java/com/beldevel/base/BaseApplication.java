/*
 * Tracks whether the app is in the foreground and which activities are visible by counting
 * activity starts and stops in a lifecycle callback registered in onCreate. Each event goes to one
 * static ILifecycleListener. Events are posted to a single background HandlerThread created in
 * onCreate, so the listener runs off the main thread, in posting order. The return-to-foreground
 * event is first held back 150 ms. onCreate also opens a private SharedPreferences file and starts
 * a background lookup of the Google advertising ID, and static getters expose both. Before
 * attachBaseContext and onCreate have run, the getters return null, false or the empty string.
 */
package com.beldevel.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import androidx.multidex.MultiDex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BaseApplication extends Application {
    private static final String TAG = "-->>";
    /**
     * Holds the base context passed to attachBaseContext, not the Application object itself, and
     * stays null until that method runs.
     */
    private static Context sBaseContext;
    private static boolean sIsMainActivityShowing;
    /**
     * Both counters only ever grow. Their difference is the number of activities that have started
     * and not yet stopped, and every foreground check below is based on it.
     */
    private static int sOnStartActivityCount;
    private static int sOnStopActivityCount;
    /**
     * Static, so it is shared by the whole process. Each posted task reads it again, so clearing
     * it with setApplicationLifecycleListener(null) also drops events that are already queued.
     */
    private static ILifecycleListener mLifecycleListener;
    /**
     * Stays empty until the lookup in getGoogleAdInfo succeeds, and stays empty if that lookup
     * fails.
     */
    private static String sGoogleAdvertisingId = "";
    /**
     * Maps ad activity class names to a network label. It is filled in onCreate, and only its keys
     * are ever looked up.
     */
    private final Map<String, String> mAdActivityList = new HashMap<>();
    /**
     * A handler on the "Unity-Lifecycle" thread. It is null before onCreate, so runInThread and
     * getGoogleAdInfo need onCreate to have run first.
     */
    private Handler workerHandler;
    private static SharedPreferences sUnitySp;

    public static SharedPreferences GetUnitySp() {
        return sUnitySp;
    }

    /**
     * Lifecycle callbacks arrive on the main thread. Only the start and stop callbacks do work,
     * and they count events to work out visibility and app-level transitions.
     */
    private class ActivityLifecycleListener implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Incremented before the checks below so that the first start ever sees a count of 1.
            sOnStartActivityCount++;
            String activityName = activity.getLocalClassName();
            // Compares by identity with the activity Unity reports as current; every other
            // activity takes the ad-activity path.
            if (activity == UnityPlayer.currentActivity) {
                sIsMainActivityShowing = true;
                BaseApplication.this.onMainActivityStart();
            } else {
                // Both outcomes of the lookup pass the name to onAdActivityStart, so every
                // non-Unity activity is reported whether or not it is in mAdActivityList.
                if (BaseApplication.this.mAdActivityList.containsKey(activityName)) {
                    BaseApplication.this.onAdActivityStart(activityName);
                } else {
                    BaseApplication.this.onAdActivityStart(activityName);
                }
            }

            // The very first start gives 1 and reports a first start, not a foreground transition.
            // After the app went to the background (1 start, 1 stop), the next start gives 2 − 1 =
            // 1 and reports a return to the foreground. When B starts while A is still started (2
            // starts, 0 stops), the difference is 2 and nothing is reported.
            if (sOnStartActivityCount == 1) {
                BaseApplication.this.onMainActivityFirstStart();
            } else if (sOnStartActivityCount - sOnStopActivityCount == 1) {
                BaseApplication.this.onApplicationFromBackgroundToForeground(activity == UnityPlayer.currentActivity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Incremented first so the equality check below includes this stop.
            sOnStopActivityCount++;
            String activityName = activity.getLocalClassName();
            if (activity == UnityPlayer.currentActivity) {
                sIsMainActivityShowing = false;
                BaseApplication.this.onMainActivityStop();
            } else {
                if (BaseApplication.this.mAdActivityList.containsKey(activityName)) {
                    BaseApplication.this.onAdActivityStop(activityName);
                } else {
                    BaseApplication.this.onAdActivityStop(activityName);
                }
            }

            // Equal counts, such as 3 starts and 3 stops, mean no activity is left started. When
            // one activity hands over to another, the new one's start comes before the old one's
            // stop, so the counts never meet and no background event fires.
            if (sOnStartActivityCount == sOnStopActivityCount) {
                BaseApplication.this.onApplicationFromForegroundToBackground(activity == UnityPlayer.currentActivity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * True while at least one activity has started and not stopped; false before any start.
     */
    public static boolean isOnForeground() {
        return sOnStartActivityCount > sOnStopActivityCount;
    }

    public static boolean isMainActivityShowing() {
        return sIsMainActivityShowing;
    }

    public static Context getContext() {
        return sBaseContext;
    }

    public static String getGoogleAdvertisingId() {
        return sGoogleAdvertisingId;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed before any other work here, so classes in secondary dex files can be loaded
        // from then on.
        MultiDex.install(this);
        sBaseContext = base;
    }

    /**
     * All tasks go through the one worker thread, so they run one at a time in the order they were
     * posted.
     */
    private void runInThread(Runnable runnable) {
        workerHandler.post(runnable);
    }

    public static void setApplicationLifecycleListener(ILifecycleListener listener) {
        mLifecycleListener = listener;
    }

    /**
     * The outer null check skips posting when no listener is set. The inner check reads the static
     * field again on the worker thread, because it may have been cleared in the meantime. Every
     * dispatcher below follows this pattern.
     */
    private void onApplicationFromForegroundToBackground(boolean isMainActivity) {
        if (mLifecycleListener != null) {
            runInThread(() -> {
                if (mLifecycleListener != null) {
                    mLifecycleListener.onApplicationFromForegroundToBackground(isMainActivity);
                }
            });
        }
    }

    private void onApplicationFromBackgroundToForeground(boolean isMainActivity) {
        // new Handler() binds to the looper of the calling thread, here the main thread. That
        // looper waits 150 ms before checking for a listener and handing the call to the worker
        // thread.
        new Handler().postDelayed(() -> {
            if (mLifecycleListener != null) {
                runInThread(() -> {
                    if (mLifecycleListener != null) {
                        mLifecycleListener.onApplicationFromBackgroundToForeground(isMainActivity);
                    }
                });
            }
        }, 150);
    }

    private void onMainActivityFirstStart() {
        if (mLifecycleListener != null) {
            runInThread(() -> {
                if (mLifecycleListener != null) {
                    mLifecycleListener.onMainActivityFirstStart();
                }
            });
        }
    }

    private void onAdActivityStart(String name) {
        if (mLifecycleListener != null) {
            runInThread(() -> {
                if (mLifecycleListener != null) {
                    mLifecycleListener.onAdActivityStart(name);
                }
            });
        }
    }

    private void onAdActivityStop(String name) {
        if (mLifecycleListener != null) {
            runInThread(() -> {
                if (mLifecycleListener != null) {
                    mLifecycleListener.onAdActivityStop(name);
                }
            });
        }
    }

    private void onMainActivityStart() {
        if (mLifecycleListener != null) {
            runInThread(() -> {
                if (mLifecycleListener != null) {
                    mLifecycleListener.onMainActivityStart();
                }
            });
        }
    }

    private void onMainActivityStop() {
        if (mLifecycleListener != null) {
            runInThread(() -> {
                if (mLifecycleListener != null) {
                    mLifecycleListener.onMainActivityStop();
                }
            });
        }
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, which
     * is why it runs on the worker thread. On any of the three caught failures the info stays null
     * and the stored ID is left as it was.
     */
    public void getGoogleAdInfo() {
        runInThread(() -> {
            AdvertisingIdClient.Info advertisingIdInfo = null;
            try {
                advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
            } catch (GooglePlayServicesNotAvailableException | IOException | GooglePlayServicesRepairableException e) {
                // the advertising id stays empty
            }
            if (advertisingIdInfo != null) {
                sGoogleAdvertisingId = advertisingIdInfo.getId();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A private preferences file handed out by GetUnitySp; it is set before any callback is
        // registered.
        sUnitySp = getSharedPreferences("mf_default_prefs", Context.MODE_PRIVATE);
        // Started before registerActivityLifecycleCallbacks, so no callback can reach runInThread
        // while workerHandler is still null.
        HandlerThread instance = new HandlerThread("Unity-Lifecycle");
        instance.start();
        workerHandler = new Handler(instance.getLooper());
        // Full class names of third-party ad activities, each keyed to a network label.
        mAdActivityList.put("com.mopub.mobileads.MoPubActivity", "mopub");
        mAdActivityList.put("com.mopub.mobileads.MraidActivity", "mopub");
        mAdActivityList.put("com.mopub.common.MoPubBrowser", "mopub");
        mAdActivityList.put("com.mopub.mobileads.MraidVideoPlayerActivity", "mopub");
        mAdActivityList.put("com.mopub.mobileads.RewardedMraidActivity", "mopub");
        mAdActivityList.put("com.mopub.common.privacy.ConsentDialogActivity", "mopub");
        mAdActivityList.put("com.google.android.gms.ads.AdActivity", "google");
        mAdActivityList.put("com.applovin.adview.AppLovinInterstitialActivity", "applovin");
        mAdActivityList.put("com.applovin.adview.AppLovinConfirmationActivity", "applovin");
        mAdActivityList.put("com.facebook.ads.AudienceNetworkActivity", "facebook");
        mAdActivityList.put("com.ironsource.sdk.controller.ControllerActivity", "ironsource");
        mAdActivityList.put("com.ironsource.sdk.controller.InterstitialActivity", "ironsource");
        mAdActivityList.put("com.ironsource.sdk.controller.OpenUrlActivity", "ironsource");
        mAdActivityList.put("com.tapjoy.TJAdUnitActivity", "tapjoy");
        mAdActivityList.put("com.tapjoy.mraid.view.ActionHandler", "tapjoy");
        mAdActivityList.put("com.tapjoy.mraid.view.Browser", "tapjoy");
        mAdActivityList.put("com.tapjoy.TJContentActivity", "tapjoy");
        mAdActivityList.put("com.unity3d.ads.android.view.UnityAdsFullscreenActivity", "unity");
        mAdActivityList.put("com.unity3d.services.ads.adunit.AdUnitActivity", "unity");
        // Registered only after the handler and the map exist, since the callbacks use both.
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        getGoogleAdInfo();
    }
}
