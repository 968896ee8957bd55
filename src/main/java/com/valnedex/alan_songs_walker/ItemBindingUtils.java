package com.valnedex.alan_songs_walker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valnedex.alan_songs_walker.databinding.DashboardItemBinding;

/**
 * Binds a dashboard item's title and sizes its image.
 */
public class ItemBindingUtils {

	public void bind(DashboardItemBinding binding, String title) {
		binding.itemTitle.setText(title);
	}

	/** Keeps the image's height at its width divided by "width:height". */
	public void setAspectRatio(ImageView image, String aspectRatio) {
		String[] sides = aspectRatio.split(":");
		final float ratio = Float.parseFloat(sides[0]) / Float.parseFloat(sides[1]);
		image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View view, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				final int height = (int) ((right - left) / ratio);
				if (view.getLayoutParams().height != height) {
					// a layout asked for while this one runs would be dropped: ask after it
					view.post(new Runnable() {
						@Override
						public void run() {
							ViewGroup.LayoutParams params = view.getLayoutParams();
							params.height = height;
							view.setLayoutParams(params);
						}
					});
				}
			}
		});
	}
}
