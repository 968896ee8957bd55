package com.valnedex.alan_songs_walker;

final class Audioplayer_1587818607_3e5b7755c4$17
implements MetadataListener
{

    Audioplayer_1587818607_3e5b7755c4$17(Audioplayer_1587818607_3e5b7755c4 activity, AudioItem audioitem)
    {
        this.owner = activity;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1587818607_3e5b7755c4.access$5300(owner);
        owner.infoFile = item.file;
        // Without metadata, title, artist and album are cleared, so nothing from a previous track
        // is shown.
        if (trackmetadata != null)
        {
            owner.infoTitle = trackmetadata.title;
            owner.infoArtist = trackmetadata.artist;
            owner.infoAlbum = trackmetadata.album;
        } else
        {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        // The comment is always cleared, and the description always comes from the item.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1587818607_3e5b7755c4.access$5100(owner);
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        owner.trackInfoShown = true;
        Audioplayer_1587818607_3e5b7755c4.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1587818607_3e5b7755c4 owner;
    final AudioItem item;
}
