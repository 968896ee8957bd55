// Stand-in for the image library's decode formats (com.bumptech.glide.load.DecodeFormat, shrunk to
// a_2): the bitmap configuration preferred when decoding images.
package com.bumptech.glide.load;

public enum a_2 {
	PREFER_ARGB_8888,
	PREFER_RGB_565;

	/** The library's default format. */
	public static final a_2 DEFAULT = PREFER_RGB_565;
}
