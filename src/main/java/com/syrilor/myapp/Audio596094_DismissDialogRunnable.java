/*
 * Removes dialog 3 from one Audio596094 screen and shows a long toast saying track info could not
 * be got.
 */
package com.syrilor.myapp;

import android.widget.Toast;

final class Audio596094_DismissDialogRunnable implements Runnable {
    final Audio596094 activity;
    
    Audio596094_DismissDialogRunnable(Audio596094 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
