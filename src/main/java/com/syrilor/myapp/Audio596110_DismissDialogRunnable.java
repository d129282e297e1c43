package com.syrilor.myapp;

import android.widget.Toast;

final class Audio596110_DismissDialogRunnable implements Runnable {
    final Audio596110 outer;

    Audio596110_DismissDialogRunnable(Audio596110 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Passing 1 matches Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
