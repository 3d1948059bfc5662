/*
 * Builds EmptyActivity, takes its only content child as the close button, and checks that a click
 * finishes the activity.
 */
package com.dravorio.find.differences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmptyActivityTest {
    @Test
    public void closeButtonFinishesTheActivity() {
        EmptyActivity activity = Robolectric.setupActivity(EmptyActivity.class);
        // The button is the direct first child of android.R.id.content, so the activity sets it as
        // its content view with no wrapping layout.
        Button close = (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Close", close.getText().toString());
        assertFalse(activity.isFinishing());
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
