/*
 * Derives screen-dependent settings into public static fields: a size bucket from the
 * configuration's screenLayout, thumbnail and preview widths from the display's shorter side in
 * pixels, and whether grid view is allowed. The static initializer runs init with the application
 * context on first use of the class, and init can be called again to recompute every field.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;

public class GlobalConfiguration {
	public static final int SCREEN_SIZE_SMALL = 1;
	public static final int SCREEN_SIZE_MEDIUM = 2;
	public static final int SCREEN_SIZE_LARGE = 3;
	public static final int SCREEN_SIZE_EXTRA_LARGE = 4;
	
	// grid view is enabled on extra-large screens and on large medium-density screens
	public static boolean GRID_VIEW_SUPPORT = false;
	
	/**
	 * Holds one of the SCREEN_SIZE_ constants. When the layout size matches none of the four
	 * checked sizes, it keeps its previous value, which is 0 before the first init.
	 */
	public static int SCREEN_SIZE;
	
	public static int THUMBNAIL_WIDTH;
	public static int PAGE_PREVIEW_WIDTH;
	//preloading option
	public static int PRELOAD_THUMBNAIL_WIDTH;
	
	static {
		init(GApp.sInstance);
	}
	private GlobalConfiguration() {}

	public static void init(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			SCREEN_SIZE = SCREEN_SIZE_EXTRA_LARGE;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			SCREEN_SIZE = SCREEN_SIZE_LARGE;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			SCREEN_SIZE = SCREEN_SIZE_MEDIUM;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			SCREEN_SIZE = SCREEN_SIZE_SMALL;
		}
	
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay();
		
		// Widths depend on the shorter display side, so orientation does not change them. Example:
		// 800x1280 has shorter side 800 ≥ 752 and gets 180, 800 and 600; 540x960 lands in the ≥
		// 480 tier and gets 120, 480 and 320.
		if (Math.min(display.getWidth(), display.getHeight()) >= 752) {
			THUMBNAIL_WIDTH = 180;
			PAGE_PREVIEW_WIDTH = 800;
			PRELOAD_THUMBNAIL_WIDTH = 600;
		} else if (Math.min(display.getWidth(), display.getHeight()) >= 552) {
			THUMBNAIL_WIDTH = 180;
			PAGE_PREVIEW_WIDTH = 600;
			PRELOAD_THUMBNAIL_WIDTH = 480;
		} else if (Math.min(display.getWidth(), display.getHeight()) >= 480) {
			THUMBNAIL_WIDTH = 120;
			PAGE_PREVIEW_WIDTH = 480;
			PRELOAD_THUMBNAIL_WIDTH = 320;
		} else if (Math.min(display.getWidth(), display.getHeight()) >= 320) {
			THUMBNAIL_WIDTH = 120;
			PAGE_PREVIEW_WIDTH = 320;
			PRELOAD_THUMBNAIL_WIDTH = 240;
		} else {			
			THUMBNAIL_WIDTH = 120;
			PAGE_PREVIEW_WIDTH = 240;
			PRELOAD_THUMBNAIL_WIDTH = 180; 
		}
		
		// Reset first so a repeated init can turn the flag off. Grid view needs an extra-large
		// layout, or a large one whose density is exactly medium (160 dpi).
		GRID_VIEW_SUPPORT = false;
		if (SCREEN_SIZE == SCREEN_SIZE_EXTRA_LARGE) {
			GRID_VIEW_SUPPORT = true;
		} else if (SCREEN_SIZE == SCREEN_SIZE_LARGE) {
			DisplayMetrics dSize = new DisplayMetrics();
	        display.getMetrics (dSize);
	        if (dSize.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
	        	GRID_VIEW_SUPPORT = true;
	        }
		}

	}
}
