package com.talvadex.AndroidHDPro;

/** BuildConfig
 * 
 * This class holds compile time switch for debugging
 *
 *
 */
public final class BuildConfig {
	public final static boolean DEBUG = false;
}
