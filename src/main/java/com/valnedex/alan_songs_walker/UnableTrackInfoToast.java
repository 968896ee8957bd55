package com.valnedex.alan_songs_walker;

import android.widget.Toast;

/**
 * Informs users that the application is unable to provide any track metadata.
 */
final class UnableTrackInfoToast implements Runnable {

    final Audio553531 owner;

    /**
     * Creates a handler to inform users that the application is unable to provide any track metadata.
     *
     * @param owner {@code Context} to show a toast message
     */
    UnableTrackInfoToast(final Audio553531 owner) {
        this.owner = owner;        
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast. The owner serves as the Context, and the toast
        // stays for LENGTH_LONG.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
