/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track's info
 * could not be fetched.
 */
package com.dorrador.songs.lasthits;

import android.widget.Toast;

final class TrackInfoFailureNotice implements Runnable {

    final Audio573054 activity;

    TrackInfoFailureNotice(Audio573054 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
