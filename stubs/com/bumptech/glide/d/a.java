// Stand-in for the image library's module hook (com.bumptech.glide.module.GlideModule, shrunk to
// com.bumptech.glide.d.a): the library hands each builder it makes to a(builder) to set options.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
	void a(f_2 builder);
}
