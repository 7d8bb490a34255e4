/*
 * Loads the supplier classes of library jars. Each jar is copied to its own temporary folder and
 * loaded from there, so the original can be replaced while the program runs; the loaded infos are
 * kept per jar path and modification time.
 */
package cz.cytefen.mexpr.util.classutil;

import cz.cytefen.mexpr.exception.run.EvaluateException;
import cz.cytefen.mexpr.func.ConstantSupplier;
import cz.cytefen.mexpr.func.FunctionalSupplier;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ClassNamesUtil {
	private static final Map<String, SupplierInfos> LOADED = new HashMap<>();

	private static final List<Path> TMP_DIRS = new ArrayList<>();

	private static final List<URLClassLoader> LOADERS = new ArrayList<>();

	private ClassNamesUtil() {
	}

	/** Functions and constants of the jar; an unreadable jar or one without suppliers throws. */
	public static synchronized SupplierInfos getSupplierInfos(File jar) {
		String key = jar.getAbsolutePath() + ":" + jar.lastModified();
		SupplierInfos cached = LOADED.get(key);
		if (cached != null) {
			return cached;
		}
		SupplierInfos infos = new SupplierInfos();
		try {
			Path tmpDir = Files.createTempDirectory("fensaren-lib");
			TMP_DIRS.add(tmpDir);
			Path copy = Files.copy(jar.toPath(), tmpDir.resolve(jar.getName()));
			URLClassLoader loader = new URLClassLoader(new URL[] { copy.toUri().toURL() },
					ClassNamesUtil.class.getClassLoader());
			LOADERS.add(loader);
			try (JarFile jarFile = new JarFile(copy.toFile())) {
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (name.endsWith(".class") && !name.contains("$")) {
						addSupplier(infos, loader.loadClass(name.replace('/', '.').replace(".class", "")));
					}
				}
			}
		} catch (IOException | ReflectiveOperationException | LinkageError e) {
			throw new EvaluateException("Unable to load library " + jar.getName() + ": " + e);
		}
		if (infos.funcInfos.isEmpty() && infos.consInfos.isEmpty()) {
			throw new EvaluateException("No function or constant class in library " + jar.getName());
		}
		LOADED.put(key, infos);
		return infos;
	}

	private static void addSupplier(SupplierInfos infos, Class<?> clazz) throws ReflectiveOperationException {
		if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()) || !Modifier.isPublic(clazz.getModifiers())) {
			return;
		}
		if (FunctionalSupplier.class.isAssignableFrom(clazz)) {
			infos.funcInfos.add(new FunctionalSupplierClassInfo((FunctionalSupplier) clazz.getConstructor().newInstance()));
		} else if (ConstantSupplier.class.isAssignableFrom(clazz)) {
			infos.consInfos.add(new ConstantSupplierClassInfo((ConstantSupplier) clazz.getConstructor().newInstance()));
		}
	}

	/** Closes the loaders and removes the temporary folders. */
	public static synchronized void cleanTmpDirs() {
		for (URLClassLoader loader : LOADERS) {
			try {
				loader.close();
			} catch (IOException e) {
				// the folder is removed anyway
			}
		}
		for (Path dir : TMP_DIRS) {
			try (Stream<Path> paths = Files.walk(dir)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				// already gone
			}
		}
		LOADERS.clear();
		TMP_DIRS.clear();
		LOADED.clear();
	}
}
