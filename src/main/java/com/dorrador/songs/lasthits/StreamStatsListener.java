/*
 * Forwards a stream statistics result to the activity's track info display and records the url of
 * a failed stream on the activity.
 */
package com.dorrador.songs.lasthits;

/**
 * Receives the result of a live stream's statistics lookup for one item.
 */
final class StreamStatsListener implements AudioLoader.LoadListener {

    final Audio573054 activity;

    final AudioItem item;

    StreamStatsListener(Audio573054 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onStats(ListenerStats stats) {
        activity.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the url; any other error is dropped.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        activity.lastFailedStreamUrl = url;
    }

}
