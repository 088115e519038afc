package com.briravex.utilities;

import android.content.Context;
import android.os.Build;

public class ColorUtilities {
	@SuppressWarnings("deprecation")
	public static int getColorFromResource(Context context, int resource) {
		// Context.getColor exists from API 23 and applies the context's theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return context.getColor(resource);
		return context.getResources().getColor(resource);
	}
}
