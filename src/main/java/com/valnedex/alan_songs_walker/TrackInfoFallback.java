package com.valnedex.alan_songs_walker;

/**
 * Updates {@link Audio553531} user interface when no track metadata is available.
 */
final class TrackInfoFallback implements Runnable {

    final Audio553531 owner;

    final AudioItem item;

    /**
     * Creates a handler that shows the track information without metadata.
     *
     * @param owner {@code Audio553531} instance that was requesting metadata
     * @param item {@code AudioItem} whose information is shown
     */
    TrackInfoFallback(Audio553531 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as MetadataCallback with null metadata. Title and description come from the
        // item, and every other field is blank.
        owner.removeDialog(3);
        owner.cancelTrackInfoFallback();
        owner.cancelTrackInfoToast();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
