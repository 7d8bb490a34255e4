package org.fensaren.sourcefile;

import cz.cytefen.mexpr.exception.ParseExpressionException;
import cz.cytefen.mexpr.util.Chars;
import cz.cytefen.mexpr.util.LeftRight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse string to get statements
 *
 * Parsed types
 *
 * Defs like a=2
 * Expressions like a + 2
 * Includes like include abc.txt
 * Directives such as @wp - without predefined classes
 *
 */
public class MClustersParser {

    private static final Pattern INCLUDE_PATTERN = Pattern.compile("include\\s+([^#\\s]*)");

    private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("^@([^\\s#]*)", Pattern.MULTILINE);

    private String string;

    private Map<String, Chars> defsMap = new HashMap<String, Chars>();

    private List<Chars> expressions = new ArrayList<Chars>();

    private List<Chars> includes = new ArrayList<Chars>();

    private boolean withoutPredefined;

    /**
     * Constructor
     *
     * @param string
     */
    public MClustersParser(String string) {
        this.string = string;
        parseAll();
    }

    private void parseAll() {
        int pos = 0;
        while (pos < string.length()) {
            int index = findFirstNonspaceCharPos(pos);
            if (index == -1) {
                return;
            }
            char ch = string.charAt(index);
            if (ch == '@') {
                pos = parseDirective(index);
            } else {
                pos = parseStatement(index);
            }
        }
    }

    private int parseStatement(int beginOfStatementPos) {
        // iterate and find the first semicolon
        // if there is no semicolon, the statement continues on following indented lines
        int pos = beginOfStatementPos;
        while (pos < string.length()) {
            int end = findEndOfLinePos(pos);
            String substring = string.substring(pos, end);
            
            int semicolonPos = findSemicolonNotInStringPos(substring);
            if (semicolonPos != -1) {
                int endOfStatementPos = pos + semicolonPos + 1;
                addCluster(beginOfStatementPos, endOfStatementPos - beginOfStatementPos);
                return endOfStatementPos;
            }
            int firstNonspaceCharPos = findFirstNonspaceCharPos(end);
            if (firstNonspaceCharPos == -1) { // no nonspace
                addCluster(beginOfStatementPos, string.length() - beginOfStatementPos);
                return string.length();
            }
            if (firstNonspaceCharPos == end) { // next line is not indented - statement ends here
                addCluster(beginOfStatementPos, end - beginOfStatementPos);
                return end;
            }
            pos = end;
        }
        return string.length();
    }

    private int parseDirective(int pos) {
        int end = findEndOfLinePos(pos);
        String substring = string.substring(pos, end);
        int semicolonPos = findSemicolonNotInStringPos(substring);
        if (semicolonPos != -1) {
            // cut from semicolon, parsing goes on after it
            end = pos + semicolonPos + 1;
            substring = string.substring(pos, end - 1);
        }
        Matcher matcherIncl = INCLUDE_PATTERN.matcher(substring);
        if (matcherIncl.find()) {
            int start = matcherIncl.start(1);
            int endG = matcherIncl.end(1);
            includes.add(new Chars(string, pos + start, endG - start));
            return end;
        }
        Matcher matcher = DIRECTIVE_PATTERN.matcher(substring);
        if (matcher.find() && "wp".equals(matcher.group(1))) {
            withoutPredefined = true;
            return end;
        }
        ParseExpressionException e = new ParseExpressionException("Unknown directive " + substring);
        e.setPosition(new Chars(string, pos, end - pos));
        throw e;
    }

    private static int findSemicolonNotInStringPos(String text) {
        boolean inText = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!inText && ch == '#') { // start comment - skip looping
                return -1;
            }
            if (ch == '"') {
                inText = !inText;
            } else if (!inText && ch == ';') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return -1 if not found
     *
     * @param fromPos
     * @return position of the first found nonspace character or -1 if it was not found
     */
    private int findFirstNonspaceCharPos(int fromPos) {
        for (int i = fromPos; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (!Character.isWhitespace(ch)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find end of line character \r \n \r\n and return position
     *
     * @param fromPos
     * @return position of end of line or end of string if not found
     */
    private int findEndOfLinePos(int fromPos) {
        for (int i = fromPos; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (ch == '\r') {
                if (i + 1 < string.length()) {
                    if (string.charAt(i + 1) == '\n') {
                        return i + 2;
                    } else {
                        return i + 1;
                    }
                } else {
                    return string.length();
                }
            } else if (ch == '\n') {
                return i + 1;
            }
        }
        return string.length();
    }

    /**
     * Move backward to the nearest end-of-line char
     *
     * @param fromPos
     * @return position following the found end-of-line char or 0 if not found
     */
    private int beginOfLinePos(int fromPos) {
        for (int i = fromPos; i >= 0; i--) {
            char ch = string.charAt(i);
            if (ch == '\r' || ch == '\n') {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Get string
     *
     * @return string
     */
    public String getString() {
        return string;
    }

    /**
     * Definitions map
     *
     * @return definitions map for extending args
     */
    public Map<String, Chars> getDefsMap() {
        return defsMap;
    }

    /**
     * Expressions
     *
     * @return expressions
     */
    public List<Chars> getExpressions() {
        return expressions;
    }

    /**
     * Includes
     *
     * @return includes
     */
    public List<Chars> getIncludes() {
        return includes;
    }

    /**
     * Used @wp directive
     *
     * @return true if @wp was used
     */
    public boolean isWithoutPredefined() {
        return withoutPredefined;
    }

    private void addCluster(int offset, int length) {
        int index = beginOfLinePos(offset);
        // a statement starts its line or follows a ';' on it
        int prev = offset - 1;
        while (prev >= index && Character.isWhitespace(string.charAt(prev))) {
            prev--;
        }
        if (index != offset && (prev < index || string.charAt(prev) != ';')) {
            ParseExpressionException e = new ParseExpressionException("Statement doesn't start at the beginning of line");
            e.setPosition(new Chars(string, index, offset - index));
            throw e;
        }
        Chars mCluster = new Chars(string, offset, length);
        LeftRight leftRight = new LeftRight(mCluster, -1);
        if (leftRight.isCommented()) {
            return;
        }
        if (leftRight.isExpression()) {
            expressions.add(mCluster);
        } else if (leftRight.isDef()) {
            defsMap.put(leftRight.getVariableName(), new Chars(string, offset + leftRight.getRightOffset(), leftRight.getRightLength()));
        } else {
            ParseExpressionException e = new ParseExpressionException("No expression or definition");
            e.setPosition(mCluster);
            throw e;
        }
    }

    public static void main(String[] args) {
        MClustersParser mClustersParser = new MClustersParser("a + b -\r\n b + c;" + "e+f\n + 3;" + "@wp; 1 +2\r" + "3+4\n" + "5+6 #pozn;7+8\n 9+10\n" + "1+2 + f(\";#\") + 5");
        List<Chars> statements1 = mClustersParser.getExpressions();
        for (Chars mCluster : statements1) {
            System.out.println("===");
            System.out.println(mCluster.toString());
        }
    }
}
