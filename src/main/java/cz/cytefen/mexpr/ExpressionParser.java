/*
 * Parses one expression at construction into a tree of nodes and evaluates the tree on demand.
 * Names are resolved while parsing: parameters of the definition being parsed first, then the
 * user's definitions (parsed once each, in any order), then the library functions and constants.
 * Parse errors carry the faulty part of the source; evaluation errors are EvaluateExceptions.
 */
package cz.cytefen.mexpr;

import cz.cytefen.maxpr.util.HToken;
import cz.cytefen.mexpr.exception.ParseExpressionException;
import cz.cytefen.mexpr.exception.run.EvalInterruptedException;
import cz.cytefen.mexpr.exception.run.EvaluateException;
import cz.cytefen.mexpr.exception.syntax.IllegalTokenException;
import cz.cytefen.mexpr.func.FunctionalSupplier;
import cz.cytefen.mexpr.func.MatrixSupplier;
import cz.cytefen.mexpr.func.TensorSupplier;
import cz.cytefen.mexpr.func.VectorSupplier;
import cz.cytefen.mexpr.util.Chars;
import cz.cytefen.mexpr.util.classutil.ConstantSupplierClassInfo;
import cz.cytefen.mexpr.util.classutil.FunctionalSupplierClassInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpressionParser {
	/**
	 * Character i pairs with METRIC_FACTORS[i], so the two must stay aligned: 'k' gives 1e3, 'm'
	 * gives 1e-3, 'u' gives 1e-6.
	 */
	private static final String METRIC_PREFIXES = "kMGTmunp";

	private static final double[] METRIC_FACTORS = { 1e3, 1e6, 1e9, 1e12, 1e-3, 1e-6, 1e-9, 1e-12 };

	/**
	 * Builders for bracket literals, chosen by the nesting of the evaluated elements.
	 */
	private static final FunctionalSupplier VECTOR = new VectorSupplier();

	private static final FunctionalSupplier MATRIX = new MatrixSupplier();

	private static final FunctionalSupplier TENSOR = new TensorSupplier();

	/** A parsed part of an expression; params are the arguments of the enclosing definition. */
	private interface Node {
		Object eval(Object[] params);
	}

	private final Config config;

	/** definition name without parameters -> {parameter names, body} */
	private final Map<String, Object[]> defs = new HashMap<>();

	/**
	 * Each definition is parsed at most once, and its node is shared by every reference to it.
	 */
	private final Map<String, Node> parsedDefs = new HashMap<>();

	/**
	 * Names whose bodies are being parsed right now; meeting one of them again means a definition
	 * reaches itself.
	 */
	private final Set<String> defsInProgress = new HashSet<>();

	private final Node root;

	/**
	 * tokens, pos, params and body describe the text being parsed now. parse saves and restores
	 * them, so a definition can be parsed in the middle of another text.
	 */
	private List<Chars> tokens;

	private int pos;

	private List<String> params;

	private Chars body;

	public ExpressionParser(Chars expression, Map<String, Object> defs, Config config) {
		this.config = config;
		for (Map.Entry<String, Object> def : defs.entrySet()) {
			String key = def.getKey();
			int paren = key.indexOf('(');
			List<String> names = new ArrayList<>();
			if (paren != -1) {
				// A key "f(x, y)" gives the name "f" with the parameters [x, y]; a key "c" gives
				// "c" with no parameters.
				for (String param : key.substring(paren + 1, key.lastIndexOf(')')).split(",")) {
					names.add(param.strip());
				}
			}
			this.defs.put(paren == -1 ? key : key.substring(0, paren).strip(), new Object[] { names, def.getValue() });
		}
		// Parsed only after the definitions are registered, because name resolution looks them up
		// while parsing.
		root = parse(expression, List.of());
	}

	public Object evaluate() {
		return root.eval(new Object[0]);
	}

	private Node parse(Chars text, List<String> parameters) {
		// Saves the enclosing text's state before switching to the new text.
		List<Chars> outerTokens = tokens;
		int outerPos = pos;
		List<String> outerParams = params;
		Chars outerBody = body;
		tokens = tokenize(text);
		pos = 0;
		params = parameters;
		body = text;
		try {
			if (tokens.isEmpty()) {
				throw error("Empty expression", text);
			}
			Node node = parseAdd();
			// A leftover token means the expression did not end where parsing stopped; for example
			// "1 2" fails at "2".
			if (pos < tokens.size()) {
				throw error("Unexpected '" + tokens.get(pos) + "'", tokens.get(pos));
			}
			return node;
		} finally {
			// Restored in finally, so after a nested definition parse the enclosing text resumes
			// at its own token.
			tokens = outerTokens;
			pos = outerPos;
			params = outerParams;
			body = outerBody;
		}
	}

	/** Tokens of the text without comments and without a final ';'. */
	private static List<Chars> tokenize(Chars text) {
		List<Chars> list = new ArrayList<>();
		try {
			HToken token = new HToken(text.toString());
			while (token.hasNext()) {
				token = token.next();
				// Tokens starting with '#' are comments and are dropped.
				if (!token.getString().startsWith("#")) {
					list.add(text.subSequence(token.getOffset(), token.getOffset() + token.getLength()));
				}
			}
		} catch (IllegalTokenException e) {
			// The span is clipped to the text length so the marked position stays inside the text.
			throw error(e.getMessage(), text.subSequence(e.getOffset(), Math.min(text.length(), e.getOffset() + e.getLength())));
		}
		// A single trailing ';' is dropped, so "1+2;" parses like "1+2".
		if (!list.isEmpty() && is(list.get(list.size() - 1), ";")) {
			list.remove(list.size() - 1);
		}
		return list;
	}

	/**
	 * Lowest precedence, left-associative: "8-3-2" gives (8-3)-2 = 3.
	 */
	private Node parseAdd() {
		Node left = parseMul();
		while (peek("+") || peek("-")) {
			left = binary(tokens.get(pos++), left, parseMul());
		}
		return left;
	}

	/**
	 * Binds tighter than + and -: "1+2*3" gives 7.
	 */
	private Node parseMul() {
		Node left = parseUnary();
		while (peek("*") || peek("/") || peek("%")) {
			left = binary(tokens.get(pos++), left, parseUnary());
		}
		return left;
	}

	private Node parseUnary() {
		// A leading sign applies to the whole power: "-2^2" parses as -(2^2) = -4.
		if (peek("-")) {
			Chars operator = tokens.get(pos++);
			Node operand = parseUnary();
			return p -> -number(operand.eval(p), operator);
		}
		if (peek("+")) {
			pos++;
			return parseUnary();
		}
		Node base = parsePrimary();
		// The exponent may carry its own sign: 2^-1 gives 0.5, and 2^3^2 gives 2^9 = 512.
		if (peek("^")) {
			// the exponent is parsed by parseUnary, which makes '^' right-associative
			return binary(tokens.get(pos++), base, parseUnary());
		}
		return base;
	}

	private Node parsePrimary() {
		if (pos >= tokens.size()) {
			// An empty part at the very end of the body marks the position just past the text.
			throw error("Unexpected end of expression", body.subSequence(body.length(), body.length()));
		}
		Chars token = tokens.get(pos++);
		char first = token.charAt(0);
		if (Character.isDigit(first)) {
			return parseNumber(token);
		}
		if (first == '"') {
			// The quotes are cut off, so "\"ab\"" yields the String ab; operators later reject it
			// as not a number.
			String text = token.subSequence(1, token.length() - 1).toString();
			return p -> text;
		}
		if (is(token, "(")) {
			Node node = parseAdd();
			expect(")");
			return node;
		}
		if (is(token, "[")) {
			List<Node> elements = parseList("]");
			return p -> {
				List<Object> values = evalAll(elements, p);
				// A literal whose elements are all lists becomes a matrix, or a tensor if any row
				// itself holds a list; anything else goes to VECTOR. So [[1,2],[3,4]] is a matrix,
				// and [1,[2]] reaches VECTOR, which rejects [2].
				boolean lists = !values.isEmpty() && values.stream().allMatch(v -> v instanceof List);
				FunctionalSupplier factory = !lists ? VECTOR
						: values.stream().anyMatch(v -> ((List<?>) v).stream().anyMatch(e -> e instanceof List)) ? TENSOR
								: MATRIX;
				return factory.apply(values, config.getGoniometricMode());
			};
		}
		if (!Character.isLetter(first) && first != '_') {
			throw error("Unexpected '" + token + "'", token);
		}
		String name = token.toString();
		// A name followed by '(' is always a call, even when the name is also a parameter.
		if (peek("(")) {
			pos++;
			return call(name, token, parseList(")"));
		}
		// Parameters shadow definitions and library constants of the same name.
		int index = params.indexOf(name);
		if (index != -1) {
			return p -> p[index];
		}
		if (defs.containsKey(name)) {
			if (!((List<?>) defs.get(name)[0]).isEmpty()) {
				throw error("Function " + name + " needs arguments", token);
			}
			Node def = parseDef(name);
			// A parameterless definition gets an empty array, since its body has no parameters; it
			// does not see the caller's values.
			return p -> def.eval(new Object[0]);
		}
		// The constant's value is fetched once, at parse time, and numbers are widened to Double.
		for (SuppliersLibrary library : config.getSuppliersLibraryList()) {
			for (ConstantSupplierClassInfo info : library.supplierInfos.consInfos) {
				if (info.constantName.equals(name)) {
					Object value = toResult(info.supplier.getValue());
					return p -> value;
				}
			}
		}
		throw error("Unknown name '" + name + "'", token);
	}

	private Node parseNumber(Chars token) {
		double value;
		try {
			value = Double.parseDouble(token.toString());
		} catch (NumberFormatException e) {
			throw error("Invalid number '" + token + "'", token);
		}
		// A prefix counts only as a one-character token starting right where the number ends: "5k"
		// gives 5000, while "5 k" leaves k to be read as a name.
		if (pos < tokens.size() && tokens.get(pos).getOffset() == token.getOffset() + token.length()
				&& tokens.get(pos).length() == 1 && METRIC_PREFIXES.indexOf(tokens.get(pos).charAt(0)) != -1) {
			Chars prefix = tokens.get(pos++);
			if (!config.isDefaultMetricPrefixes()) {
				// The marked span runs from the number through the prefix, with offsets taken
				// relative to the body.
				throw error("Metric prefixes are not enabled: " + token + prefix,
						body.subSequence(token.getOffset() - body.getOffset(), prefix.getOffset() - body.getOffset() + 1));
			}
			value *= METRIC_FACTORS[METRIC_PREFIXES.indexOf(prefix.charAt(0))];
		}
		Double number = value;
		return p -> number;
	}

	/** Comma-separated expressions up to the closing token, which is consumed. */
	private List<Node> parseList(String closing) {
		List<Node> nodes = new ArrayList<>();
		// An immediate closing token, as in "f()", gives no arguments.
		if (peek(closing)) {
			pos++;
			return nodes;
		}
		nodes.add(parseAdd());
		while (peek(",")) {
			pos++;
			nodes.add(parseAdd());
		}
		expect(closing);
		return nodes;
	}

	private Node call(String name, Chars token, List<Node> args) {
		Object[] def = defs.get(name);
		// A user definition with parameters comes before any library function of that name. A
		// parameterless definition called with '(' falls through to the libraries.
		if (def != null && !((List<?>) def[0]).isEmpty()) {
			checkCount(name, token, ((List<?>) def[0]).size(), args.size());
			Node function = parseDef(name);
			// Arguments are evaluated with the caller's parameters and passed in the order of the
			// definition's parameter names.
			return p -> function.eval(evalAll(args, p).toArray());
		}
		for (SuppliersLibrary library : config.getSuppliersLibraryList()) {
			for (FunctionalSupplierClassInfo info : library.supplierInfos.funcInfos) {
				if (info.functionName.equals(name)) {
					FunctionalSupplier supplier = info.supplier;
					int count = supplier.getArgumentsCount();
					// -1 means one or more arguments, so after this check the count test compares
					// the argument count with itself.
					if (count == -1 && args.isEmpty()) {
						throw error("Function " + name + " needs at least one argument", token);
					}
					checkCount(name, token, count == -1 ? args.size() : count, args.size());
					// Non-Double numbers from external suppliers are widened, for example the
					// Integer 3 to 3.0.
					return p -> toResult(supplier.apply(evalAll(args, p), config.getGoniometricMode()));
				}
			}
		}
		throw error("Unknown function '" + name + "'", token);
	}

	private Node parseDef(String name) {
		Node node = parsedDefs.get(name);
		if (node != null) {
			return node;
		}
		// add returns false for a name already in progress. If a = b+1 and b = a, parsing a parses
		// b, which asks for a again; the error is thrown while the parser is constructed.
		if (!defsInProgress.add(name)) {
			throw new EvaluateException("Definition of '" + name + "' refers to itself");
		}
		Object[] def = defs.get(name);
		@SuppressWarnings("unchecked")
		List<String> defParams = (List<String>) def[0];
		node = parse((Chars) def[1], defParams);
		defsInProgress.remove(name);
		// Cached only after a successful parse, so later references reuse the node.
		parsedDefs.put(name, node);
		return node;
	}

	private static void checkCount(String name, Chars token, int expected, int actual) {
		if (expected != actual) {
			throw error("Function " + name + " takes " + expected + " argument(s), not " + actual, token);
		}
	}

	private static Node binary(Chars operator, Node left, Node right) {
		char op = operator.charAt(0);
		return p -> {
			// Checked at every operation, so interrupting the thread stops a long evaluation.
			if (Thread.currentThread().isInterrupted()) {
				throw new EvalInterruptedException();
			}
			double a = number(left.eval(p), operator);
			double b = number(right.eval(p), operator);
			switch (op) {
			case '+': return a + b;
			case '-': return a - b;
			case '*': return a * b;
			case '/': return a / b;
			case '%': return a % b;
			// Only '+', '-', '*', '/', '%' and '^' reach here, so the default is '^'.
			default: return Math.pow(a, b);
			}
		};
	}

	private static List<Object> evalAll(List<Node> nodes, Object[] params) {
		if (Thread.currentThread().isInterrupted()) {
			throw new EvalInterruptedException();
		}
		List<Object> values = new ArrayList<>();
		for (Node node : nodes) {
			values.add(node.eval(params));
		}
		return values;
	}

	private static double number(Object value, Chars operator) {
		// Only Double is accepted; vectors and strings give an EvaluateException naming the
		// operator.
		if (value instanceof Double number) {
			return number;
		}
		throw new EvaluateException("Operator " + operator + " needs numbers, not " + value);
	}

	private static Object toResult(Object value) {
		// Integer, Long and other Number types become Double; Double values and non-numbers pass
		// through unchanged.
		return value instanceof Number number && !(value instanceof Double) ? Double.valueOf(number.doubleValue()) : value;
	}

	private boolean peek(String symbol) {
		return pos < tokens.size() && is(tokens.get(pos), symbol);
	}

	private void expect(String symbol) {
		if (!peek(symbol)) {
			throw pos < tokens.size() ? error("Expected '" + symbol + "'", tokens.get(pos))
					: error("Expected '" + symbol + "'", body.subSequence(body.length(), body.length()));
		}
		pos++;
	}

	private static boolean is(Chars token, String symbol) {
		return token.length() == symbol.length() && token.toString().equals(symbol);
	}

	/**
	 * Returned rather than thrown, so callers write "throw error(...)" and the compiler sees the
	 * throw.
	 */
	private static ParseExpressionException error(String message, Chars position) {
		ParseExpressionException e = new ParseExpressionException(message);
		e.setPosition(position);
		return e;
	}
}
