package com.syrilor.myapp;

final class Audio596105$16 implements PlaylistFetcher.PlaylistCallback {
	final Audio596105 audio;
	final AudioItem item;
	Audio596105$16(Audio596105 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onPlaylistLoaded(LoadedPlaylist result) {
		audio.handleLoadedPlaylist(item, result);
	}
	
	@Override
	public final void onPlaylistError(String html, int resultCode) {
		// Only result codes -3 and -1 keep the returned HTML. Other errors are dropped without
		// notice.
		if (resultCode == -3 || resultCode == -1) {
            audio.lastBadHtml = html;
		}
	}
	
}
