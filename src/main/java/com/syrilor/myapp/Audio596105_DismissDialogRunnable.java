/*
 * Wraps the failure report for one Audio596105 screen in a Runnable, so it can be posted to a
 * handler and run later rather than inline.
 */
package com.syrilor.myapp;

import android.widget.Toast;

final class Audio596105_DismissDialogRunnable implements Runnable {
	final Audio596105 audio;
	
	Audio596105_DismissDialogRunnable(Audio596105 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Clears dialog 3, then reports the failure with a long toast.
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
