/*
 * Removes dialog 3 from the owner and shows a long toast saying that track info could not be
 * obtained.
 */
package com.valnedex.alan_songs_walker;

import android.widget.Toast;

 final class Audioplayer_1587818607_3e5b7755c4$19 implements Runnable {

        Audioplayer_1587818607_3e5b7755c4$19(Audio553531 activity)
        {
            this.owner  = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

       final Audio553531 owner;

}
