// Stand-in for the common library's general helper, which is not available here; with no agent
// window, error messages go to standard error.
package com.zenrano.xcommon.utils;

import java.awt.Component;

public class CUtils {

	public static String getCurrentLocation() {
		return System.getProperty("user.dir");
	}


	public static void showErrorMessage(Component parent, String title, String message, String hint, int type) {
		System.err.println(title + ": " + message + " " + hint);
	}
}
