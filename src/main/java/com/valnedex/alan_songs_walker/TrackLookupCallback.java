package com.valnedex.alan_songs_walker;

/**
 * Handles {@link MediaLookupService} responses and errors.
 */
final class TrackLookupCallback implements MediaLookupService.ResultListener {

    final Audio553531 owner;

    final AudioItem item;

    /**
     * Creates a handler for {@link MediaLookupService} responses and errors.
     *
     * @param owner the instance retrieving media information
     * @param item {@code AudioItem} that requested the media information available
     */
    TrackLookupCallback(Audio553531 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(MediaInfo result) {
        // Passes the requesting item along, so the owner can match the result to its track.
        this.owner.onMediaInfoResult(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // only these two error codes keep the stream's address
        if (errorCode == MediaLookupService.ERROR_FORMAT || errorCode == MediaLookupService.ERROR_CONNECTION) {
            this.owner.lastBadHtml = url;
        }
        // The lookup is over: the progress dialog closes with the failure toast.
        this.owner.cancelTrackInfoFallback();
        this.owner.runOnUiThread(new UnableTrackInfoToast(this.owner));
    }

}
