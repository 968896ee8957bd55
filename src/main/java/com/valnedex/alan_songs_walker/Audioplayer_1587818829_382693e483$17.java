package com.valnedex.alan_songs_walker;

/**
 * Fills the player's track-info fields from looked-up metadata, then shows dialog 2.
 */
final class Audioplayer_1587818829_382693e483$17 implements MetadataListener {
    final Audio553531 audioplayer;
    final AudioItem item;

    Audioplayer_1587818829_382693e483$17(Audio553531 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // removeDialog drops the managed dialog, so the next showDialog(3) builds it again instead
        // of reusing it.
        this.audioplayer.removeDialog(3);
        this.audioplayer.cancelTrackInfoFallback();
        this.audioplayer.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audioplayer.trackInfoArtist = metadata.artist;
            this.audioplayer.trackInfoAlbum = metadata.album;
            this.audioplayer.trackInfoYear = metadata.year;
        } else {
            // Null metadata leaves artist, album and year empty rather than null.
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoYear = "";
        }
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        this.audioplayer.updateTrackInfoDialog();
        // Set after every field is filled and before the dialog is shown.
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.cancelTrackInfoToast();
        this.audioplayer.showDialog(2);
    }
}
