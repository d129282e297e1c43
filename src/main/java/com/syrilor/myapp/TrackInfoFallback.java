package com.syrilor.myapp;

/**
 * Shows dialog 2 with only the item's title and description. Unlike TrackInfoReadyListener, the
 * fetch is marked over before the fields are set.
 */
final class TrackInfoFallback implements Runnable {
	final Audio596108 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio596108 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio596108.resetTrackInfo(owner);
		Audio596108.clearTrackInfoLoading(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio596108.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
