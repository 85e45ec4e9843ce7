/*
 * Shows the info dialog for one item. Before that, it drops dialog 3, cancels any track-info
 * lookup still pending along with its delayed display, and fills the screen's fields with the
 * item's title and description, blanking the others.
 */
package com.dorrador.songs.lasthits;

final class ItemInfoShower implements Runnable {

    final Audio573054 activity;

    final AudioItem item;

    ItemInfoShower(Audio573054 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        if (activity.trackInfoResponse != null) {
            activity.trackInfoResponse.cancel();
            activity.trackInfoResponse = null;
        }
        if (activity.trackInfoHandler != null) {
            activity.trackInfoHandler.removeCallbacks(activity.trackInfoShower);
        }
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are refreshed before dialog 2 is shown, so the dialog opens with this item's
        // values.
        activity.refreshTrackInfo();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
