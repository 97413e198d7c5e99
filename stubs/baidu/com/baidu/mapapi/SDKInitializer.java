/*
 * Stand-in for the Baidu map SDK. The real SDKInitializer loads native libraries and checks the
 * API key; here there is nothing to set up, so initialize does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private SDKInitializer() {
	}

	public static void initialize(Context context) {
	}
}
