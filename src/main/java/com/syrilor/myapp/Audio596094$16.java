package com.syrilor.myapp;

final class Audio596094$16 implements HttpMetadataTask.PlaylistCallback {
    final Audio596094 this$0;
    final AudioItem item;
    
    Audio596094$16(Audio596094 audio596094, AudioItem audioitem) {
        this$0 = audio596094;
        item = audioitem;
    }
    
    @Override
    public final void onLoaded(LoadedPlaylist loadedplaylist) {
        // Hands the loaded playlist to the outer activity together with the item it was fetched
        // for.
        this$0.loadTrackInfo(item, loadedplaylist);
    }
    
    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; every other code is ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
