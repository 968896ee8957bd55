// Stand-in for the support library's android.support.v7.widget.CardView (cardview-v7):
// a FrameLayout on a raised card with rounded corners.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable card = new GradientDrawable();
		card.setColor(Color.WHITE);
		card.setCornerRadius(2 * density);
		setBackground(card);
		setElevation(2 * density);
	}
}
