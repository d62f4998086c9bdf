package com.jaldarel.kumpulan.suara.burung.offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{

	@Override
	public final void a(f_2 builder)
	{
		// Prefers ARGB_8888, four bytes per pixel, for every decoded bitmap.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
