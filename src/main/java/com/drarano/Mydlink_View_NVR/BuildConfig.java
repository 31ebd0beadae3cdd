package com.drarano.Mydlink_View_NVR;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
