/*
 * When run, removes dialog 3 from the Audio596090 activity and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.syrilor.myapp;

import android.widget.Toast;

final class DismissDialogRunnable implements Runnable {
    final Audio596090 activity;
    
    DismissDialogRunnable(Audio596090 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
