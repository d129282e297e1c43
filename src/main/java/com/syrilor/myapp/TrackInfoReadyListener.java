/*
 * Fills the owner's track-info fields once track info arrives, then replaces dialog 3 with dialog
 * 2. Title and description always come from the item, and a null trackInfo leaves artist, album
 * and year blank.
 */
package com.syrilor.myapp;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio596108 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio596108 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio596108.resetTrackInfo(owner);		
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio596108.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// The loading state is cleared only after every field is set, just before the dialog is
		// shown.
		Audio596108.clearTrackInfoLoading(owner);
		owner.showDialog(2);
	}
}
