package com.syrilor.myapp;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio596090 this$0;
    final AudioItem item;
    
    TrackInfoCallback(Audio596090 audio596090, AudioItem audioitem) {
        this$0 = audio596090;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Old track info is cleared before the fields are filled, so nothing stale is left. A null
        // result still shows the dialog, with artist, album and year empty.
        this$0.removeDialog(3);
        Audio596090.accessClearTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the lookup.
        this$0.trackInfoDescription = item.description;
        Audio596090.accessRefreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio596090.accessPrepareTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
