package com.valnedex.alan_songs_walker;

    final class Audioplayer_1587818607_3e5b7755c4$18
    implements Runnable
    {

        Audioplayer_1587818607_3e5b7755c4$18(Audioplayer_1587818607_3e5b7755c4 activity, AudioItem audioitem)
        {
            this.owner = activity;
            this.item = audioitem;
        }

        @Override
        public final void run()
        {
            // Used when no metadata is available. File and description come from the item, and
            // every other info field is blanked.
            owner.removeDialog(3);
            Audioplayer_1587818607_3e5b7755c4.access$5300(owner);
            // Here this call runs before the info fields are filled. In the metadata listener it
            // runs after them.
            Audioplayer_1587818607_3e5b7755c4.access$5500(owner);
                owner.infoFile = item.file;
                owner.infoTitle = "";
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoComment = "";
                owner.infoDescription = item.description;
                Audioplayer_1587818607_3e5b7755c4.access$5100(owner);
                owner.trackInfoShown = true;
                owner.showDialog(2);
            }

        final Audioplayer_1587818607_3e5b7755c4 owner;
        final AudioItem item;
    }
