/*
 * Shows a screen built from the empty_activity layout and closes that screen when the close
 * handler runs.
 */
package com.dravorio.find.differences;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class EmptyActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_activity);
    }

    /**
     * The View argument is ignored, so any caller finishes this activity.
     */
    public void onCloseClick(View v) {
        EmptyActivity.this.finish();
    }
}
