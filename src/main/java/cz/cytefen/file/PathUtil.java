package cz.cytefen.file;

public final class PathUtil {
	private PathUtil() {
	}

	/** "http://h/a/lib.jar" gives "lib.jar". */
	public static String getLastPartFromPath(String path) {
		return path.substring(lastSeparator(path) + 1);
	}

	/** "http://h/a/lib.jar" gives {"lib", ".jar"}; without a suffix the second part is empty. */
	public static String[] getNameAndSuffixOrEmpty(String path) {
		String name = getLastPartFromPath(path);
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? new String[] { name, "" } : new String[] { name.substring(0, dot), name.substring(dot) };
	}

	/** "http://h/a/lib.jar" gives "http://h/a". */
	public static String getPathWithoutFilename(String path) {
		int index = lastSeparator(path);
		return index < 0 ? "" : path.substring(0, index);
	}

	private static int lastSeparator(String path) {
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}
}
