/*
 * Fills the owner's track-info fields from the item alone and shows dialog 2. Apart from clearing
 * every metadata field, it follows the same steps as the metadata listener.
 */
package com.valnedex.alan_songs_walker;

    final class Audioplayer_1587818607_3e5b7755c4$18
    implements Runnable
    {

        Audioplayer_1587818607_3e5b7755c4$18(Audio553531 activity, AudioItem item)
        {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Used when no metadata is available. Title and description come from the item, and
            // every other info field is blanked.
            owner.removeDialog(3);
            // Cancels the owner's other pending track-info actions before filling fields, so they
            // are not left pending once this dialog is shown.
            owner.cancelTrackInfoFallback();
            owner.cancelTrackInfoToast();
                owner.trackInfoTitle = item.title;
                owner.trackInfoYear = "";
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                // Refreshes the dialog after all fields are set and before showDialog(2), the same
                // order as in the metadata listener.
                owner.updateTrackInfoDialog();
                owner.showingTrackInfo = true;
                owner.showDialog(2);
            }

        final Audio553531 owner;
        final AudioItem item;
    }
