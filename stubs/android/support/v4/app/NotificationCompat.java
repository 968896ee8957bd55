// Stand-in for the support library's android.support.v4.app.NotificationCompat (support-compat):
// its Builder is android.app.Notification.Builder; the setters that callers chain before keeping the
// builder return it as NotificationCompat.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
	/**
	 * Unlike the support library, whose Builder extends Object, this one extends
	 * Notification.Builder; setters not overridden here return Notification.Builder.
	 */
	public static class Builder extends Notification.Builder {
		public Builder(Context context, String channelId) {
			super(context, channelId);
		}

		@Override
		public Builder setContentTitle(CharSequence title) {
			super.setContentTitle(title);
			return this;
		}

		@Override
		public Builder setCategory(String category) {
			super.setCategory(category);
			return this;
		}

		@Override
		public Builder setSmallIcon(int icon) {
			super.setSmallIcon(icon);
			return this;
		}

		@Override
		public Builder setTicker(CharSequence tickerText) {
			super.setTicker(tickerText);
			return this;
		}

		@Override
		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			super.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		@Override
		public Builder setOngoing(boolean ongoing) {
			super.setOngoing(ongoing);
			return this;
		}

		@Override
		public Builder setShowWhen(boolean show) {
			super.setShowWhen(show);
			return this;
		}
	}
}
