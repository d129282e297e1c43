/*
 * Closes dialog 3 on Audio596110 and shows a long toast with the unable_to_get_track_info text,
 * using Audio596110 as the toast's Context.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
