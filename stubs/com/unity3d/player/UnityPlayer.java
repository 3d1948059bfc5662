// Stand-in for the Unity engine's player view, not the engine: it only shows a loading view and
// removes it once the main looper has run, as the engine does when its first frame is ready.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        final j loadingView = new j(context);
        addView(loadingView);
        new Handler(Looper.getMainLooper()).post(() -> removeView(loadingView));
    }
}
