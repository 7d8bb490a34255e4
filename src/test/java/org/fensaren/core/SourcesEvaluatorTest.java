package org.fensaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.cytefen.mexpr.Config;
import cz.cytefen.mexpr.util.GoniometricMode;

import java.io.File;
import java.util.List;

import org.fensaren.core.exception.UnableParseException;
import org.fensaren.core.util.ExpressionAndResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourcesEvaluatorTest {
	@TempDir
	File dir;

	private List<Object> results(String source, Config config) throws UnableParseException {
		return new SourcesEvaluator(dir, null).evaluateAll(source, config).stream().map(r -> r.result).toList();
	}

	@Test
	void evaluatesDefinitionsFunctionsVectorsAndPower() throws UnableParseException {
		assertEquals(List.of(5.0, List.of(1.0, 2.0), 512.0),
				results("x = 3\nf(a, b) = sqrt(a^2 + b^2)\nf(x, 4)\n[1, 2] \n2 ^ 3 ^ 2", new Config()));
		List<ExpressionAndResult> one = new SourcesEvaluator(dir, null).evaluateAll("a = 2\na * 3", new Config());
		assertEquals(6.0, one.get(0).result);
	}

	@Test
	void statementsAfterSemicolonAndLeadingBlankLine() throws UnableParseException {
		assertEquals(List.of(2.0, 2.0), results("\n10/5; 1+1", new Config()));
		assertThrows(UnableParseException.class, () -> results("  1+1", new Config()));
	}

	@Test
	void goniometricModesAndMetricPrefixes() throws UnableParseException {
		assertEquals(1.0, (Double) results("sin(90)", new Config().withGoniometricMode(GoniometricMode.DEG)).get(0), 1e-12);
		assertEquals(Math.sin(90), (Double) results("sin(90)", new Config()).get(0), 1e-12);
		assertEquals(List.of(1001.0), results("1k + 1", new Config().withDefaultMetricPrefixes(true)));
		UnableParseException e = assertThrows(UnableParseException.class, () -> results("1k + 1", new Config()));
		assertEquals(0, e.getOffset());
		assertEquals(2, e.getLength());
	}

	@Test
	void errorsArePositioned() {
		UnableParseException e = assertThrows(UnableParseException.class, () -> results("1 + foo(2)", new Config()));
		assertEquals(4, e.getOffset());
		assertThrows(UnableParseException.class, () -> results("@wp\nsin(1)", new Config()));
		assertThrows(RuntimeException.class, () -> results("a = b\nb = a + 1\na", new Config()));
	}
}
