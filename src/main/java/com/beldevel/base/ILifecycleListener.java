/*
 * Splits callbacks between the main game activity, other activities identified by name, and
 * whole-app switches between foreground and background.
 */
package com.beldevel.base;

/**
 * Receives the lifecycle events that BaseApplication relays on its "Unity-Lifecycle" thread.
 */
public interface ILifecycleListener {
    void onMainActivityFirstStart();

    void onMainActivityStart();

    void onMainActivityStop();

    void onAdActivityStart(String name);

    void onAdActivityStop(String name);

    void onApplicationFromForegroundToBackground(boolean isMainActivity);

    void onApplicationFromBackgroundToForeground(boolean isMainActivity);
}
