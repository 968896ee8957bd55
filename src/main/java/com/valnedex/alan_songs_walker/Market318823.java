/*
 * Opens an app-store page for a sublink string resource. The store is chosen by build type:
 * Amazon, an alternative market, or otherwise a Google Play market: URI alongside a web form. Each
 * opened link is logged to Analytics.
 */
package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.widget.Toast;

public class Market318823 {
	public void runIntent(Context context) {
		String marketUri;
		Context appContext = context.getApplicationContext();
		String sublink = appContext.getResources().getString(R.string.Market318823_sublink);
		String amazonPath = "";
		String storeUri = "";
		if (MarketUtils.isAmazonBuild()) {
			amazonPath = MarketUtils.getAmazonPath(sublink);
			// An empty Amazon path shows a toast, and nothing is opened or logged.
			if (amazonPath.length() > 0) {
				storeUri = "amzn://apps/" + amazonPath;
				MarketUtils.openMarketUri(context, storeUri, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
				Analytics.logEvent("Market", storeUri, null);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isAlternativeMarketBuild()) {
			marketUri = MarketUtils.getAlternativeMarketUri(context, sublink);
			// A null or empty alternative URI does nothing at all, with no toast.
			if (!(marketUri == null || marketUri.equals(""))) {
				MarketUtils.openMarketUri(context, marketUri, marketUri);
				Analytics.logEvent("Market", marketUri, null);
			}
		} else {
			String webPrefix;
			marketUri = "market://" + sublink;
			// Sublinks starting with details? or developer? get the store/apps/ web path. dev?
			// gets the same path over https, and anything else gets the bare store/ path.
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				webPrefix = "http://play.google.com/store/apps/";
			} else if (sublink.startsWith("dev?")) {
				webPrefix = "https://play.google.com/store/apps/";
			} else {
				webPrefix = "http://play.google.com/store/";
			}
			MarketUtils.openMarketUri(context, marketUri, webPrefix + sublink);
			Analytics.logEvent("Market", marketUri, null);
		}
	}
}
