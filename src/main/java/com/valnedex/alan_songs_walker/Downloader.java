package com.valnedex.alan_songs_walker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a remote file with an HTTP GET into a local file.
 */
public class Downloader {
	public interface DownloadListener {
		/** How many bytes pass between two onProgress calls. */
		int getChunkSize();

		/** Reports the bytes written so far; returning true stops the download. */
		boolean onProgress(long progressBytes);

		/** The size the server announces, -1 when it announces none. */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * Writes the body of url to dest and returns dest, or null when the listener stopped the
	 * download. A server error, a content type in unacceptableMimeTypes or a broken transfer throws
	 * an IOException that tells why. A stopped or failed download leaves no file behind.
	 */
	public static File download(String url, File dest, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			boolean stopped = false;
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				long written = 0;
				long nextReport = listener.getChunkSize();
				int count;
				while (!stopped && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					written += count;
					if (written >= nextReport) {
						nextReport = written + listener.getChunkSize();
						stopped = listener.onProgress(written);
					}
				}
				complete = !stopped && !listener.onProgress(written);
			} finally {
				out.close();
				in.close();
				if (!complete) {
					dest.delete();
				}
			}
			return complete ? dest : null;
		} finally {
			connection.disconnect();
		}
	}
}
