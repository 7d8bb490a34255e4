/*
 * Runs SourcesEvaluator on small sources and checks either the results of each statement or the
 * offset of the UnableParseException. The tests cover definitions, statement splitting, angle
 * modes, metric prefixes and error positions. They also cover a library jar that is compiled
 * during the test, fetched by @include from a local HTTP server, and then loaded from ext-lib.
 */
package org.fensaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cz.cytefen.mexpr.Config;
import cz.cytefen.mexpr.func.FunctionalSupplier;
import cz.cytefen.mexpr.util.GoniometricMode;
import cz.cytefen.mexpr.util.classutil.ClassNamesUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.fensaren.core.exception.UnableParseException;
import org.fensaren.core.util.ExpressionAndResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourcesEvaluatorTest {
	/**
	 * A fresh folder is created for each test and serves as the evaluator's base folder, holding
	 * libcache and ext-lib.
	 */
	@TempDir
	File dir;

	private List<Object> results(String source, Config config) throws UnableParseException {
		// Definitions add no result, so the list holds the results of the expressions in order.
		return new SourcesEvaluator(dir, null).evaluateAll(source, config).stream().map(r -> r.result).toList();
	}

	@Test
	void evaluatesDefinitionsFunctionsVectorsAndPower() throws UnableParseException {
		// Five lines give three results: f(3, 4) = 5, the vector, and 2^(3^2) = 512, so ^ is
		// right-associative.
		assertEquals(List.of(5.0, List.of(1.0, 2.0), 512.0),
				results("x = 3\nf(a, b) = sqrt(a^2 + b^2)\nf(x, 4)\n[1, 2] \n2 ^ 3 ^ 2", new Config()));
		List<ExpressionAndResult> one = new SourcesEvaluator(dir, null).evaluateAll("a = 2\na * 3", new Config());
		assertEquals(6.0, one.get(0).result);
	}

	@Test
	void statementsAfterSemicolonAndLeadingBlankLine() throws UnableParseException {
		// A leading blank line is skipped, and ';' separates statements.
		assertEquals(List.of(2.0, 2.0), results("\n10/5; 1+1", new Config()));
		// @wp and the comment give no result.
		assertEquals(List.of(2.0), results("@wp; 1+1; # a comment", new Config()));
		// An indented line does not parse.
		assertThrows(UnableParseException.class, () -> results("  1+1", new Config()));
	}

	@Test
	void goniometricModesAndMetricPrefixes() throws UnableParseException {
		// In DEG mode sin(90) = 1, while the default mode takes 90 as radians.
		assertEquals(1.0, (Double) results("sin(90)", new Config().withGoniometricMode(GoniometricMode.DEG)).get(0), 1e-12);
		assertEquals(Math.sin(90), (Double) results("sin(90)", new Config()).get(0), 1e-12);
		assertEquals(List.of(1001.0), results("1k + 1", new Config().withDefaultMetricPrefixes(true)));
		// Without metric prefixes, 1k is rejected, and the error covers its two characters from
		// offset 0.
		UnableParseException e = assertThrows(UnableParseException.class, () -> results("1k + 1", new Config()));
		assertEquals(0, e.getOffset());
		assertEquals(2, e.getLength());
	}

	@Test
	void errorsArePositioned() {
		UnableParseException e = assertThrows(UnableParseException.class, () -> results("1 + foo(2)", new Config()));
		// Offset 4 is where foo starts.
		assertEquals(4, e.getOffset());
		assertThrows(UnableParseException.class, () -> results("@wp\nsin(1)", new Config()));
		// Cyclic definitions fail at run time, not while parsing.
		assertThrows(RuntimeException.class, () -> results("a = b\nb = a + 1\na", new Config()));
	}

	/** A library jar built as the README describes, served over HTTP and placed in ext-lib. */
	@Test
	void libraryJarsFromIncludeAndExtLib() throws Exception {
		// Source of a one-argument supplier, twice(x) = 2x, declared with no package.
		Path src = Files.writeString(Files.createDirectories(dir.toPath().resolve("src")).resolve("Twice.java"),
				"import cz.cytefen.mexpr.util.GoniometricMode; import java.util.List;"
						+ "public class Twice implements cz.cytefen.mexpr.func.FunctionalSupplier {"
						+ "public String getName() { return \"twice\"; } public String getDescription() { return \"\"; }"
						+ "public String getReturnType() { return \"number\"; } public int getArgumentsCount() { return 1; }"
						+ "public List<String> getSyntaxes() { return List.of(\"twice(x)\"); }"
						+ "public Object apply(List<Object> a, GoniometricMode m) { return 2 * (Double) a.get(0); } }");
		// Compiles against the location that FunctionalSupplier was loaded from.
		String classes = new File(FunctionalSupplier.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, src.toString()));
		Path jar = dir.toPath().resolve("twice.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			// Twice.class sits at the jar root, which matches its lack of a package.
			out.putNextEntry(new ZipEntry("Twice.class"));
			out.write(Files.readAllBytes(src.resolveSibling("Twice.class")));
		}
		// Port 0 takes a free port. Only /twice.jar is served, and other paths get a 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/twice.jar");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(jar) : -1);
			if (found) {
				Files.copy(jar, exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// The included jar's function can be used on the next line.
			assertEquals(List.of(6.0), results("@include " + url + "/twice.jar\ntwice(3)", new Config()));
			assertTrue(new File(dir, "libcache/twice.jar").isFile());
			UnableParseException e = assertThrows(UnableParseException.class,
					() -> results("@include " + url + "/none.jar", new Config()));
			assertEquals("Unable to download " + url + "/none.jar", e.getMessage());
			// Offset 9 is where the URL begins, right after "@include ".
			assertEquals(9, e.getOffset());
		} finally {
			server.stop(0);
		}
		// With the jar in ext-lib and the cached copy deleted, twice still resolves without
		// @include.
		Files.move(jar, Files.createDirectories(dir.toPath().resolve("ext-lib")).resolve("twice.jar"));
		Files.delete(dir.toPath().resolve("libcache/twice.jar"));
		assertEquals(List.of(8.0), results("twice(4)", new Config()));
		// Releases the class loaders and the temporary jar copies made by the loads above.
		ClassNamesUtil.cleanTmpDirs();
	}
}
