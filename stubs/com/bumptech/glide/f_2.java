// Stand-in for the image library's builder (com.bumptech.glide.GlideBuilder, shrunk to f_2): field g
// is the decode format the library will use for bitmaps; it starts at the library default.
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
	/** The decode format (GlideBuilder's decodeFormat). */
	public a_2 g = a_2.DEFAULT;
}
