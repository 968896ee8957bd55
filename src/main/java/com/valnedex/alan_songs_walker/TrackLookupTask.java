package com.valnedex.alan_songs_walker;

/**
 * Asks a live stream's server for its status through {@link MediaLookupService} and reports the
 * {@link MediaInfo}, or the stream's address with the error code, to a
 * {@link MediaLookupService.ResultListener}.
 */
public class TrackLookupTask extends TrackInfoTask<String, MediaInfo> {

	private final MediaLookupService.ResultListener listener;
	private String url;
	private int errorCode;

	public TrackLookupTask(MediaLookupService.ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			return MediaLookupService.lookup(url);
		} catch (MediaLookupService.LookupException e) {
			errorCode = e.errorCode;
			return null;
		}
	}

	@Override
	protected void onPostExecute(MediaInfo info) {
		if (info != null) {
			listener.onResult(info);
		} else {
			listener.onError(url, errorCode);
		}
	}
}
