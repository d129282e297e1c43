package com.syrilor.myapp;

import android.widget.Toast;

final class Audio596094$19 implements Runnable {
    final Audio596094 this$0;
    
    Audio596094$19(Audio596094 audio596094) {
        this$0 = audio596094;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
