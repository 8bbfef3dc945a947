// Stand-in for the common library's file helper, which is not available here.
package com.zenrano.xcommon.utils;

import java.io.File;
import java.io.IOException;

public class CFileUtils {

	public static void deleteFile(File file) {
		if (file.exists() && !file.delete())
			System.err.println("could not delete " + file);
	}


	/** Leaves an empty file in place of the given one. */
	public static void deleteAndTouchFile(File file) {
		deleteFile(file);
		try {
			file.createNewFile();
		}
		catch (IOException e) {
			System.err.println("could not create " + file + ": " + e.getMessage());
		}
	}


	public static String getFilePathWithValidSeparator(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}


	/** Returns the extension without its dot, or null where the name has none. */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}
}
