package com.valnedex.alan_songs_walker;

/**
 * Fills the player's track-info fields from looked-up metadata, then shows dialog 2.
 */
final class Audioplayer_1587818829_382693e483$17 implements MetadataListener {
    final Audioplayer_1587818829_382693e483 audioplayer;
    final AudioItem item;

    Audioplayer_1587818829_382693e483$17(Audioplayer_1587818829_382693e483 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // removeDialog drops the managed dialog, so the next showDialog(3) builds it again instead
        // of reusing it.
        this.audioplayer.removeDialog(3);
        Audioplayer_1587818829_382693e483.access$5300(this.audioplayer);
        this.audioplayer.trackInfoLocation = this.item.location;
        if (metadata != null) {
            this.audioplayer.trackInfoArtist = metadata.artist;
            this.audioplayer.trackInfoAlbum = metadata.album;
            this.audioplayer.trackInfoTitle = metadata.title;
        } else {
            // Null metadata leaves artist, album and title empty rather than null.
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoTitle = "";
        }
        this.audioplayer.trackInfoNotes = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        Audioplayer_1587818829_382693e483.access$5100(this.audioplayer);
        // Set after every field is filled and before the dialog is shown.
        this.audioplayer.trackInfoLoaded = true;
        Audioplayer_1587818829_382693e483.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
