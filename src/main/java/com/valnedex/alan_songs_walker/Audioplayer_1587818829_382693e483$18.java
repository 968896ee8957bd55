package com.valnedex.alan_songs_walker;

/**
 * Fills the same track-info fields as the metadata listener, but without metadata. Artist, album,
 * title and notes are empty, while location and description still come from the item.
 */
final class Audioplayer_1587818829_382693e483$18 implements Runnable {
    final Audioplayer_1587818829_382693e483 audioplayer;
    final AudioItem item;

    Audioplayer_1587818829_382693e483$18(Audioplayer_1587818829_382693e483 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1587818829_382693e483.access$5300(this.audioplayer);
        Audioplayer_1587818829_382693e483.access$5500(this.audioplayer);
        this.audioplayer.trackInfoLocation = this.item.location;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoTitle = "";
        this.audioplayer.trackInfoNotes = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        Audioplayer_1587818829_382693e483.access$5100(this.audioplayer);
        this.audioplayer.trackInfoLoaded = true;
        this.audioplayer.showDialog(2);
    }
}
