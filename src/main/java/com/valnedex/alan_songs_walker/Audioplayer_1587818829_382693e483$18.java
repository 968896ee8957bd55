package com.valnedex.alan_songs_walker;

/**
 * Fills the same track-info fields as the metadata listener, but without metadata. Artist, album,
 * year and notes are empty, while title and description still come from the item.
 */
final class Audioplayer_1587818829_382693e483$18 implements Runnable {
    final Audio553531 audioplayer;
    final AudioItem item;

    Audioplayer_1587818829_382693e483$18(Audio553531 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        this.audioplayer.cancelTrackInfoFallback();
        this.audioplayer.cancelTrackInfoToast();
        this.audioplayer.trackInfoTitle = this.item.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoYear = "";
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        this.audioplayer.updateTrackInfoDialog();
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
