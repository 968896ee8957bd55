package com.valnedex.alan_songs_walker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the store this build targets: this is the plain Play build, so the Amazon and
 * alternative-market paths are off, but their link forms still work.
 */
public final class MarketUtils {
	private MarketUtils() {
	}

	public static boolean isAmazonBuild() {
		return false;
	}

	public static boolean isAlternativeMarketBuild() {
		return false;
	}

	/**
	 * The Amazon store path of a Play sub-link: "details?id=P" is the app page "android?p=P",
	 * "developer?id=N" and "dev?id=N" search for the maker "android?s=N&showAll=1"; any other
	 * form has no Amazon page and gives "".
	 */
	public static String getAmazonPath(String sublink) {
		if (sublink.startsWith("details?id=")) {
			return "android?p=" + sublink.substring("details?id=".length());
		}
		if (sublink.startsWith("developer?id=") || sublink.startsWith("dev?id=")) {
			return "android?s=" + sublink.substring(sublink.indexOf('=') + 1) + "&showAll=1";
		}
		return "";
	}

	/**
	 * An alternative store answers market://details links; the URI is null when the link is not an
	 * app page or no store on the device takes it.
	 */
	public static String getAlternativeMarketUri(Context context, String sublink) {
		if (!sublink.startsWith("details?")) {
			return null;
		}
		String uri = "market://" + sublink;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		return intent.resolveActivity(context.getPackageManager()) != null ? uri : null;
	}

	/** Opens marketUri, or webUri when no activity handles marketUri. */
	public static void openMarketUri(Context context, String marketUri, String webUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}
}
