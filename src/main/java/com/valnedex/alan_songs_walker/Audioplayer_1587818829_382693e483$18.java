package com.valnedex.alan_songs_walker;

/**
 * Fills the same track-info fields as the metadata listener, but without metadata. Artist, album,
 * year and notes are empty, while title and description still come from the item.
 */
final class Audioplayer_1587818829_382693e483$18 implements Runnable {
    final Audio553531 owner;
    final AudioItem item;

    Audioplayer_1587818829_382693e483$18(Audio553531 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoFallback();
        this.owner.cancelTrackInfoToast();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
