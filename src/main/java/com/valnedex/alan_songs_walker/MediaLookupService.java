package com.valnedex.alan_songs_walker;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream's status on its server. The server's status page "/7.html", at the
 * stream's host and port, holds one line in its body:
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,song title",
 * for example "3,1,10,100,2,128,Artist - Song".
 */
public final class MediaLookupService {

	/** Receives the status ({@link #onResult}) or the stream's address and an error code. */
	public interface ResultListener {
		void onResult(MediaInfo info);

		void onError(String url, int errorCode);
	}

	/** The address is unusable, or the server could not be reached or read. */
	public static final int ERROR_CONNECTION = -1;
	/** The server answered with an HTTP error status. */
	public static final int ERROR_HTTP = -2;
	/** The answer is not a status line. */
	public static final int ERROR_FORMAT = -3;

	static final int TIMEOUT_MS = 10000;
	/** The status line is short; a server that sends audio instead is not read further. */
	static final int MAX_BYTES = 8192;

	static final class LookupException extends Exception {
		final int errorCode;

		LookupException(int errorCode) {
			this.errorCode = errorCode;
		}
	}

	private MediaLookupService() {}

	/**
	 * Fetches and parses the status of the stream at streamUrl. It blocks, so it runs off the main
	 * thread.
	 */
	static MediaInfo lookup(String streamUrl) throws LookupException {
		URL statusUrl;
		try {
			URL url = new URL(streamUrl);
			statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			throw new LookupException(ERROR_CONNECTION);
		}

		String page;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Stream servers send the status page to browsers, and the stream to other clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new LookupException(ERROR_HTTP);
			}
			page = read(connection.getInputStream());
		} catch (IOException e) {
			throw new LookupException(ERROR_CONNECTION);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return parse(page);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while (out.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	static MediaInfo parse(String page) throws LookupException {
		String body = page;
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start >= 0 && end > start) {
			body = page.substring(start + "<body>".length(), end);
		}
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 7) {
			throw new LookupException(ERROR_FORMAT);
		}
		MediaInfo info = new MediaInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			throw new LookupException(ERROR_FORMAT);
		}
		info.songTitle = Html.fromHtml(fields[6].trim()).toString();
		return info;
	}
}
