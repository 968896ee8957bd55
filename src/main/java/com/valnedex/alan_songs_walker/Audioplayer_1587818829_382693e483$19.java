/*
 * Removes dialog 3 from the owner and shows a long toast with the unable-to-get-track-info string
 * resource.
 */
package com.valnedex.alan_songs_walker;

import android.widget.Toast;

final class Audioplayer_1587818829_382693e483$19 implements Runnable {
    final Audio553531 owner;

    Audioplayer_1587818829_382693e483$19(Audio553531 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
