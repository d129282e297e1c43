/*
 * Links one HTTP metadata fetch to an Audio596105 screen and its item. A loaded playlist goes to
 * showTrackInfo together with that item, and error codes may record the URL in lastBadHtml.
 */
package com.syrilor.myapp;

final class Audio596105_RemoteMetadataCallback implements HttpMetadataTask.PlaylistCallback {
	final Audio596105 audio;
	final AudioItem item;
	Audio596105_RemoteMetadataCallback(Audio596105 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onLoaded(LoadedPlaylist result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int resultCode) {
		// Only result codes -3 and -1 keep the URL. Other errors are dropped without
		// notice.
		if (resultCode == -3 || resultCode == -1) {
            audio.lastBadHtml = url;
		}
	}
	
}
