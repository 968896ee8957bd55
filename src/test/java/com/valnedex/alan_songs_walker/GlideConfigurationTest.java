package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.a_2;

import org.junit.Test;

/**
 * Job 12, and the README's image-library example: the library hands its builder to the module,
 * which sets the decode format.
 */
public class GlideConfigurationTest {
	@Test
	public void setsPreferArgb8888() {
		f_2 builder = new f_2();
		new GlideConfiguration().a(builder);
		System.out.println("decode format: " + builder.g);
		assertEquals(a_2.PREFER_ARGB_8888, builder.g);
	}
}
