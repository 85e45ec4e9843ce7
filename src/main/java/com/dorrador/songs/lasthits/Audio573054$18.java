package com.dorrador.songs.lasthits;

/**
 * Shows the info dialog with only the item's own title and description, without waiting for a
 * lookup.
 */
final class Audio573054$18 implements Runnable {

    final Audio573054 this$0;

    final AudioItem item;

    Audio573054$18(Audio573054 activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Cancels any lookup still running so its reply cannot overwrite the fields set here.
        if (this$0.trackInfoResponse != null) {
            this$0.trackInfoResponse.cancel();
            this$0.trackInfoResponse = null;
        }
        if (this$0.trackInfoHandler != null) {
            this$0.trackInfoHandler.removeCallbacks(this$0.trackInfoShower);
        }
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfo();
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
