/*
 * Metadata callback for a track-info request: it removes dialog 3, cancels the owner's pending
 * fallback and toast, fills the owner's track-info fields from the item and the metadata, then
 * refreshes and shows dialog 2.
 */
package com.valnedex.alan_songs_walker;

final class Audioplayer_1587818607_3e5b7755c4$17
implements MetadataListener
{

    Audioplayer_1587818607_3e5b7755c4$17(Audio553531 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoFallback();
        owner.trackInfoTitle = item.title;
        // Without metadata, year, artist and album are cleared, so nothing from a previous track
        // is shown.
        if (metadata != null)
        {
            owner.trackInfoYear = metadata.year;
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
        } else
        {
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        // The shoutcast field is cleared in both branches, so a value from an earlier stream never
        // carries over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called only after every field is set, so the dialog shown next reflects this track.
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.cancelTrackInfoToast();
        owner.showDialog(2);
    }

    final Audio553531 owner;
    final AudioItem item;
}
