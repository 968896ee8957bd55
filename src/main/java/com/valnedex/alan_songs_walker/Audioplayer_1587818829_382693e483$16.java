package com.valnedex.alan_songs_walker;

/**
 * Lookup callback bound to one audio item and the player that asked for it.
 */
final class Audioplayer_1587818829_382693e483$16 implements MediaLookupService.ResultListener {
    final Audio553531 audioplayer;
    final AudioItem item;

    Audioplayer_1587818829_382693e483$16(Audio553531 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(MediaInfo status) {
        this.audioplayer.onMediaInfoResult(this.item, status);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only error types -3 and -1 store the message; all other types are ignored.
        if (errorType == -3 || errorType == -1) {
            this.audioplayer.lastBadHtml = errorMessage;
        }
    }
}
