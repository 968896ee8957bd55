package com.valnedex.alan_songs_walker;

final class Audioplayer_1587818607_3e5b7755c4$16 implements MediaLookupService.ResultListener {

    Audioplayer_1587818607_3e5b7755c4$16(Audio553531 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

	// Remember the file whose request ended with result -3 or -1
	@Override
    public final void onError(String filename, int resultType)
    {

        // Only result types -3 and -1 record the filename. Any other error code is ignored.
        if((resultType==-3)|| (resultType ==-1)){

        this$0.lastBadHtml = filename;

}}

    @Override
    public final void onResult(MediaInfo mediainfo)
    {
        // Hands the loaded info, together with the item it was requested for, back to the
        // activity.
        this$0.onMediaInfoResult(item, mediainfo);
    }

    final Audio553531 this$0;
    final AudioItem item;
}
