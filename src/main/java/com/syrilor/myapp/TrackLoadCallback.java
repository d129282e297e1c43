/*
 * Passes a loaded playlist, together with the item this callback was built for, to the owner's
 * showTrackInfo; on some errors it records the failing URL.
 */
package com.syrilor.myapp;

import com.syrilor.myapp.HttpMetadataTask.PlaylistCallback;

final class TrackLoadCallback implements PlaylistCallback {
	final Audio596108 owner;
	final AudioItem item; 
	
	TrackLoadCallback(Audio596108 audioActivity, AudioItem audioItem) {
		owner = audioActivity;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(LoadedPlaylist playlist) {
		owner.showTrackInfo(item, playlist);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes store the URL. Other failures are ignored.
		if (errorCode == -3 
				|| errorCode == -1) {
			owner.lastBadHtml = url;
		}
	}

}
