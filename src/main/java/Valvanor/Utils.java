package Valvanor;

import java.io.File;

class Utils {

	/**
	 * Turns '/' and '\' into the platform's separator.
	 */
	public static String convertPath(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
}
