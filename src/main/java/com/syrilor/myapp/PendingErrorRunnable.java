package com.syrilor.myapp;

final class PendingErrorRunnable implements Runnable {
    final Audio596090 this$0;
    final AudioItem item;
    
    PendingErrorRunnable(Audio596090 audio596090, AudioItem audioitem) {
        this$0 = audio596090;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        // This fills only title and description from the item and leaves the rest empty. Unlike
        // the listener path, prepare runs before the fields are set.
        this$0.removeDialog(3);
        Audio596090.accessClearTrackInfo(this$0);
        Audio596090.accessPrepareTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio596090.accessRefreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
