package com.dorrador.songs.lasthits;

final class Audio573054$17 implements TrackInfoListener {

    final Audio573054 this$0;

    final AudioItem item;

    Audio573054$17(Audio573054 activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    /**
     * Replaces dialog 3 with the info dialog 2 once track info arrives, whether or not the lookup
     * found anything.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // Drops the pending request so a late reply cannot show the dialog a second time.
        if (this$0.trackInfoResponse != null) {
            this$0.trackInfoResponse.cancel();
            this$0.trackInfoResponse = null;
        }
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfo();
        this$0.trackInfoShowing = true;
        // Cancels the delayed shower so the same dialog is not opened again by the timer.
        if (this$0.trackInfoHandler != null) {
            this$0.trackInfoHandler.removeCallbacks(this$0.trackInfoShower);
        }
        this$0.showDialog(2);
    }
}
