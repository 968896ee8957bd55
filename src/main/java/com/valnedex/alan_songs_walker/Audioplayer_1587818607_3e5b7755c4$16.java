package com.valnedex.alan_songs_walker;

final class Audioplayer_1587818607_3e5b7755c4$16 implements MediaLookupService.ResultListener {

    Audioplayer_1587818607_3e5b7755c4$16(Audio553531 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

	// Remember the stream whose status lookup failed to connect or to parse
	@Override
    public final void onError(String url, int errorCode)
    {

        // An HTTP error status is not recorded.
        if((errorCode==MediaLookupService.ERROR_FORMAT)|| (errorCode ==MediaLookupService.ERROR_CONNECTION)){

        owner.lastBadHtml = url;

}}

    @Override
    public final void onResult(MediaInfo info)
    {
        // Hands the loaded info, together with the item it was requested for, back to the
        // activity.
        owner.onMediaInfoResult(item, info);
    }

    final Audio553531 owner;
    final AudioItem item;
}
