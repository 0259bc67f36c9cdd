/*
 * Loads the native library and ensures its storage directory when the class initializes, and
 * declares the native service entry points.
 */
package com.nornedex.mini;

import java.io.File;

public class NornedexHttpService {

	static {
		System.loadLibrary("uusnative.01");

		File temp = new File("/mnt/sdcard/uuseemini");

		if (!temp.exists()) {
			temp.mkdir();
		}
	}

	native int startHttpService(String host, int port, int netMode);

	native void stopHttpService();

	native void cleanNative();
}
