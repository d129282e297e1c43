/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.syrilor.myapp;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio596108 owner;
	
	UnableToGetInfoRunnable(Audio596108 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
}
