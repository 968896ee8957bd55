package com.valnedex.alan_songs_walker;

/**
 * Updates {@link Audio553531} user interface for new track metadata.
 */
final class MetadataCallback implements MetadataListener {

    final Audio553531 owner;

    final AudioItem item;

    /**
     * Creates a handler for track metadata.
     *
     * @param owner {@code Audio553531} instance showing the track information
     * @param item {@code AudioItem} whose information is shown
     */
    MetadataCallback(Audio553531 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Clears any pending fallback and toast before showing the dialog. Null metadata leaves
        // artist, album and year blank, just as TrackInfoFallback does.
        owner.removeDialog(3);
        owner.cancelTrackInfoFallback();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        // The flag is set before showDialog, so it already holds when the dialog is created.
        owner.showingTrackInfo = true;
        owner.cancelTrackInfoToast();
        owner.showDialog(2);
    }

}
