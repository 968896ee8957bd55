/*
 * Takes the metadata result for one audio item, fills the owner's track-info fields from it and
 * the item, and shows dialog 2. It removes dialog 3 and cancels the pending track-info fallback
 * first, then sets showingTrackInfo and cancels the toast before showing the dialog.
 */
package com.valnedex.alan_songs_walker;

final class Audioplayer_1587818829_382693e483$17 implements MetadataListener {
    final Audio553531 owner;
    final AudioItem item;

    Audioplayer_1587818829_382693e483$17(Audio553531 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoFallback();
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            // Null metadata leaves artist, album and year empty rather than null.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Cleared in both branches, since this metadata supplies no value for it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.cancelTrackInfoToast();
        this.owner.showDialog(2);
    }
}
