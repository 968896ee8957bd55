// Stand-in for the support library's android.support.v7.widget.CardView (cardview-v7):
// a FrameLayout on a raised card with rounded corners.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
	private final GradientDrawable card = new GradientDrawable();

	public CardView(Context context) {
		this(context, null);
	}

	public CardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = context.getResources().getDisplayMetrics().density;
		card.setColor(0xFFFFFFFF);
		card.setCornerRadius(2 * density);
		setBackground(card);
		setElevation(2 * density);
	}

	public void setCardBackgroundColor(int color) {
		card.setColor(color);
	}
}
