package com.syrilor.myapp;

import android.widget.Toast;

final class DismissDialogRunnable implements Runnable {
    final Audio596090 this$0;
    
    DismissDialogRunnable(Audio596090 audio596090) {
        this$0 = audio596090;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
