package com.valnedex.alan_songs_walker;

/**
 * Lookup callback bound to one audio item and the player that asked for it.
 */
final class Audioplayer_1587818829_382693e483$16 implements MediaLookupService.ResultListener {
    final Audio553531 owner;
    final AudioItem item;

    Audioplayer_1587818829_382693e483$16(Audio553531 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(MediaInfo info) {
        this.owner.onMediaInfoResult(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only a format or connection error stores the stream's address; an HTTP error is ignored.
        if (errorCode == MediaLookupService.ERROR_FORMAT || errorCode == MediaLookupService.ERROR_CONNECTION) {
            this.owner.lastBadHtml = url;
        }
    }
}
