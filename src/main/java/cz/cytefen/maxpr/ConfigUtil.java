/*
 * Locates the jar or classes directory this code runs from, tests whether its directory is
 * writable, lists its sibling files, and resolves paths under a configuration folder in the user's
 * home directory. The location lookup feeds getJar, which feeds getJarDir, which in turn feeds the
 * writability probe and the sibling listing. The probe result is kept in a static field after the
 * first call.
 */
package cz.cytefen.maxpr;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class ConfigUtil {
    private static final String CONFIG_DIR = ".fensaren";

    /**
     * Cached probe outcome; null means the probe has not run yet, and later calls return the
     * stored value.
     */
    private static Boolean jarDirWrittable = null;

    public static boolean jarDirWrittable() {
        if (jarDirWrittable != null) {
            return jarDirWrittable;
        }
        File jarDir = getJarDir();
        if (jarDir == null) {
            jarDirWrittable = false;
            return false;
        }
        // Writability is tested by creating and then deleting a scratch file; any exception counts
        // as not writable.
        File file = new File(jarDir, "testfile");
        try {
            file.createNewFile();
            file.delete();
        } catch (Exception e) {
            jarDirWrittable = false;
            return false;
        }
        jarDirWrittable = true;
        return true;
    }

    public static File getJarDir() {
        return getJar().getParentFile();
    }

    public static File getJar() {
        String path = getRunningJarByGetResource(ConfigUtil.class);
        return new File(path);
    }

    /**
     * Finds jar or class directory entry containing class.
     *
     * @param clazz a any Class in current module
     * @return result jar path or classes directory path of clazz
     * @throws RuntimeException if clazz isn't found or its location is invalid
     */
    static String getRunningJarByGetResource(Class<?> clazz) {
        final URL classResource = clazz.getResource(clazz.getSimpleName() + ".class");
        if (classResource == null) {
            throw new RuntimeException("class resource is null");
        }
        String url = classResource.toString();
        if (url.startsWith("jar:file:")) {
            // running in jar
            String path = url.replaceAll("^jar:(file:.*[.]jar)!/.*", "$1");
            try {
                return Paths.get(new URL(path).toURI()).toString();
            } catch (Exception e) {
                throw new RuntimeException("Invalid Jar File URL String");
            }
        } else {
            try {
                // Outside a jar the code source location is used, which for unpacked classes is
                // the classes directory itself.
                URL codeLocation = clazz.getProtectionDomain().getCodeSource().getLocation();
                return Paths.get(codeLocation.toURI()).toString();
            } catch (URISyntaxException e) {
                throw new RuntimeException("Invalid Jar File URL String");
            }
        }
    }

    static String byGetProtectionDomain(Class clazz) throws URISyntaxException {
        URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
        return Paths.get(url.toURI()).toString();
    }

    public static List<File> getAllJarSiblings() {
        File jar = getJar();
        File jarDir = getJarDir();
        // The running jar is excluded by equality with its File, so every other entry in the
        // directory, subdirectories included, is returned.
        File[] listFiles = jarDir.listFiles(ff -> !ff.equals(jar));
        return Arrays.asList(listFiles);
    }

    public static File getHomeDir() {
        String homeDir = System.getProperty("user.home");
        File file = new File(homeDir, CONFIG_DIR);
        if (!file.isDirectory()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Joins the names with the platform separator under the config folder, e.g. ("a", "b") gives
     * <home>/.fensaren/a/b; these subdirectories are not created here.
     */
    public static File getInHomeDir(String...subdirs) {
        File homeDir = getHomeDir();
        StringBuilder sb = new StringBuilder();
        for (String string : subdirs) {
            sb.append(string).append(File.separator);
        }
        return new File(homeDir, sb.toString());
    }
}
