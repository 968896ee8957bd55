/*
 * Checks that GlideConfiguration.applyOptions sets a GlideBuilder's decode format to
 * PREFER_ARGB_8888. It reads the value back through reflection on the builder's private
 * decodeFormat field.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's image-library example: the library hands its builder to the module, which sets the
 * decode format.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void setsPreferArgb8888() throws Exception {
		GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
		new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
		// The lookup names a private field of Glide's builder. If the builder has no field by that
		// name, it throws NoSuchFieldException and the test fails.
		Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		System.out.println("decode format: " + decodeFormat.get(builder));
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
	}
}
