package com.dorrador.songs.lasthits;

import android.widget.Toast;

final class Audio573054$19 implements Runnable {

    final Audio573054 this$0;

    Audio573054$19(Audio573054 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration value 1 is a long toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
