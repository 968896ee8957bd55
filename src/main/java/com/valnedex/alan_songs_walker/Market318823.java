package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the store page named by Market318823_sublink in whichever store this build targets.
 */
public class Market318823 {
	public void runIntent(Context context) {
		String marketUri;
		Context appContext = context.getApplicationContext();
		String dayLink = appContext.getResources().getString(R.string.Market318823_sublink);
		String referrer = "";
		String storeUri = "";
		if (MarketUtils.isAmazonBuild()) {
			referrer = MarketUtils.getAmazonPath(dayLink);
			// An empty Amazon path shows a toast instead of opening anything.
			if (referrer.length() > 0) {
				storeUri = "amzn://apps/" + referrer;
				MarketUtils.openMarketUri(context, storeUri, "http://www.amazon.com/gp/mas/dl/" + referrer);
				Analytics.logEvent("Market", storeUri, null);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isAlternativeMarketBuild()) {
			marketUri = MarketUtils.getAlternativeMarketUri(context, dayLink);
			// A null or empty alternative URI is skipped silently, with no toast and no analytics.
			if (!(marketUri == null || marketUri.equals(""))) {
				MarketUtils.openMarketUri(context, marketUri, marketUri);
				Analytics.logEvent("Market", marketUri, null);
			}
		} else {
			String str;
			marketUri = "market://" + dayLink;
			if (dayLink.startsWith("details?") || dayLink.startsWith("developer?")) {
				str = "http://play.google.com/store/apps/";
			} else if (dayLink.startsWith("dev?")) {
				str = "https://play.google.com/store/apps/";
			} else {
				str = "http://play.google.com/store/";
			}
			MarketUtils.openMarketUri(context, marketUri, str + dayLink);
			Analytics.logEvent("Market", marketUri, null);
		}
	}
}
