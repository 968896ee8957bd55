// Stand-in for the support library's android.support.v7.app.AlertDialog (appcompat-v7), under the
// shrunk name c that the screens call. Its nested builder a, with the shrunk setter names the screens
// use, builds a framework android.app.AlertDialog. The positive and negative buttons, given without
// a label, carry the framework's OK and Cancel labels.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
	private c() {
	}

	/** AlertDialog.Builder. */
	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** setTitle(int). */
		public a a(int titleId) {
			builder.setTitle(titleId);
			return this;
		}

		/** setView(View). */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** setMessage(CharSequence). */
		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** setPositiveButton(OK, listener). */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** setNegativeButton(Cancel, listener). */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		/** setOnCancelListener(listener). */
		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** create(). */
		public AlertDialog c() {
			return builder.create();
		}
	}
}
