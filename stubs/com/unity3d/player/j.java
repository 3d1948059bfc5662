// Stand-in for the Unity engine's loading view, not the engine: UnityPlayer shows it until loaded.
package com.unity3d.player;

import android.content.Context;
import android.view.View;

public class j extends View {
    public j(Context context) {
        super(context);
    }
}
