package com.dorrador.songs.lasthits;

/**
 * Receives audio load results for one item.
 */
final class Audio573054$16 implements AudioLoader.LoadListener {

    final Audio573054 this$0;

    final AudioItem item;

    Audio573054$16(Audio573054 activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onStats(ListenerStats stats) {
        Audio573054.access$3300(this$0, item, stats);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the failing url; other codes are ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this$0.lastBadHtml = url;
    }

}
