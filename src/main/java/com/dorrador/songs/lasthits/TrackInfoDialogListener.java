/*
 * Fills the activity's track-info fields from a finished tag lookup and opens dialog 2. The title
 * and description always come from the playlist item, and null tags become empty strings.
 */
package com.dorrador.songs.lasthits;

final class TrackInfoDialogListener implements TrackInfoListener {

    final Audio573054 activity;

    final AudioItem item;

    TrackInfoDialogListener(Audio573054 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // Any pending response is cancelled and cleared, so it cannot deliver after this one.
        if (activity.trackInfoResponse != null) {
            activity.trackInfoResponse.cancel();
            activity.trackInfoResponse = null;
        }
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Refreshed before showDialog so the dialog opens with these values.
        activity.refreshTrackInfo();
        activity.trackInfoShowing = true;
        if (activity.trackInfoHandler != null) {
            // Drops the queued shower, so it does not open the dialog a second time.
            activity.trackInfoHandler.removeCallbacks(activity.trackInfoShower);
        }
        activity.showDialog(2);
    }
}
