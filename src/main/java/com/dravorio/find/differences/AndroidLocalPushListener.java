/*
 * Declares one callback interface whose single method receives a boolean flag when a click is
 * reported.
 */
package com.dravorio.find.differences;

public interface AndroidLocalPushListener {
    void OnPushAlertClicked(boolean is_setting);
}
