package org.fensaren.core;

import cz.cytefen.file.PathUtil;
import cz.cytefen.http.HttpIOException;
import cz.cytefen.mexpr.Config;
import cz.cytefen.mexpr.ExpressionParser;
import cz.cytefen.mexpr.exception.ParseExpressionException;
import cz.cytefen.mexpr.util.Chars;
import cz.cytefen.mexpr.util.CharsUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fensaren.core.exception.UnableParseException;
import org.fensaren.core.util.Download;
import org.fensaren.core.util.ExpressionAndResult;
import org.fensaren.core.util.PathsUtil;
import org.fensaren.sourcefile.MClustersParser;

/**
 * Parse & evaluate expression sources
 *
 */
public class SourcesEvaluator {
    private Collection<File> extLibDirLibrariesCache;

    private static final String LIBCACHE_DIR = "libcache";

    private String proxyHost;

    private Integer proxyPort;

    private File baseDirectory;

    private String extLibDir = "ext-lib";

    private File currentJar;

    /**
     * Constructor
     *
     * @param baseDirectory used for directory where downloaded libcache are stored
     * @param currentJar currentJar for evaluation (get jars from same directory)
     */
    public SourcesEvaluator(File baseDirectory, File currentJar) {
        super();
        this.baseDirectory = baseDirectory;
        this.currentJar = currentJar;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setExtLibDir(String extLibDir) {
        this.extLibDir = extLibDir;
    }

    /**
     * 
     * Parse and evaluate the given source syntax and use given Config object for the evaluation for expressions
     * 
     * to parse and evaluate all expressions from the given source.
     * 
     * This also downloads external libraries specified by include directives and uses them for the whole evaluation process
     * @param source - the string containing file syntax
     * @param config - configuration object
     * @return - list of expressions and results
     * @throws UnableParseException - parsing exception with position and length for the error
     */
    public List<ExpressionAndResult> evaluateAll(String source, Config config) throws UnableParseException {
        return evaluateAllParsed(parseAll(source, config));
    }

    /**
     * 
     * Evaluate all expressions argument
     * 
     * This also uses external libraries specified in config object
     * @param parses - list of parses
     * @return - list of expressions and results
     */
    public List<ExpressionAndResult> evaluateAllParsed(List<ParsedExpression> parses) {
        List<ExpressionAndResult> resultObjects = new ArrayList<>();
        for (ParsedExpression parsedExpression : parses) {
            resultObjects.add(new ExpressionAndResult(parsedExpression.expression, parsedExpression.expressionParser.evaluate()));
        }
        return resultObjects;
    }

    /**
     * 
     * Parse all expressions from the given source with predefined functions of the application and extended by downloaded external libraries
     * 
     * This also downloads external libraries specified by include directives and extends application config by them
     * 
     * This is a synchronized method
     * @param source
     * @param config
     * @return list of expressions and their parses (their evaluate() calls)
     * @throws UnableParseException when an expression parsing problem occurs lik parsing problem, syntactic sugar, unable to load external libraries, etc.
     */
    public synchronized List<ParsedExpression> parseAll(String source, Config config) throws UnableParseException {
        MClustersParser mFileParser = null;
        try {
            mFileParser = new MClustersParser(source);
        } catch (ParseExpressionException e) {
            Chars position = e.getPosition();
            if (position != null) {
                throw new UnableParseException(e.getMessage(), position.getOffset(), position.length());
            } else {
                throw new UnableParseException(e.getMessage(), 0, source.length());
            }
        }
        Collection<File> libraries = getIncludingLibraries(mFileParser.getIncludes());
        libraries.addAll(getExtLibDirLibraries());
        config.withExternalLibraries(libraries);
        config.withPredefinedClasses(!mFileParser.isWithoutPredefined());
        List<Chars> expressions = mFileParser.getExpressions();
        Map<String, Chars> defsMap = mFileParser.getDefsMap();
        Map<String, Object> defsMapStr = new HashMap<>();
        for (Map.Entry<String, Chars> stringMClusterEntry : defsMap.entrySet()) {
            defsMapStr.put(stringMClusterEntry.getKey(), stringMClusterEntry.getValue());
        }
        List<ParsedExpression> resultObjects = new ArrayList<>();
        for (Chars expression : expressions) {
            try {
                ExpressionParser expressionParser = new ExpressionParser(expression, defsMapStr, config);
                resultObjects.add(new ParsedExpression(expression, expressionParser));
            } catch (ParseExpressionException e) {
                Chars position = e.getPosition();
                if (position != null) {
                    throw new UnableParseException(e.getMessage(), position.getOffset(), position.length());
                } else {
                    throw new UnableParseException(e.getMessage(), expression.getOffset(), expression.length());
                }
            }
        }
        return resultObjects;
    }

    private Collection<File> getExtLibDirLibraries() {
        if (extLibDirLibrariesCache != null) {
            return extLibDirLibrariesCache;
        }
        List<File> files = new ArrayList<>();
        if (extLibDir != null) {
            File libDir = new File(baseDirectory, extLibDir);
            if (libDir.isDirectory()) {
                File[] jars = libDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().endsWith(".jar");
                    }
                });
                files.addAll(Arrays.asList(jars));
            } else {
                libDir.mkdirs();
            }
        }
        files.addAll(getAllJarSiblings(currentJar));
        extLibDirLibrariesCache = files;
        return files;
    }

    private Collection<File> getIncludingLibraries(List<Chars> includes) throws UnableParseException {
        String libcacheDir = Paths.get(baseDirectory.toString(), LIBCACHE_DIR).toString();
        new File(libcacheDir).mkdirs();
        List<File> files = new ArrayList<>();
        for (Chars mCluster : includes) {
            String url = CharsUtil.toString(mCluster);
            String protocol = PathsUtil.getProtocol(url);
            if (protocol == null || protocol.startsWith("file")) {
                if (protocol != null && protocol.startsWith("file")) {
                    url = url.substring("file://".length());
                }
                File file = new File(url);
                if (!file.exists()) {
                    throw new UnableParseException("File '" + file + "' doesn't exist", mCluster.getOffset(), mCluster.length());
                }
                files.add(file);
                continue;
            } else if ("http".equals(protocol) || "https".equals(protocol)) {
                String name = PathUtil.getLastPartFromPath(url);
                Path path = Paths.get(baseDirectory.toString(), LIBCACHE_DIR, name);
                if (Files.isRegularFile(path)) {
                    files.add(path.toFile());
                    continue;
                } else {
                    try {
                        Download.download(url, libcacheDir, proxyHost, proxyPort); 
                        files.add(path.toFile());
                        String sourceUrl = toSourceUrl(url);
                        try {
                            Download.download(sourceUrl, libcacheDir, proxyHost, proxyPort);
                        } catch (Exception e) {
                            // source is not downloaded
                        }
                    } catch (HttpIOException | IOException e) {
                        throw new UnableParseException("Unable to download " + url, mCluster.getOffset(), mCluster.length());
                    }     
                    continue;
                }
            } else {
                throw new UnableParseException("Unknown protocol of '" + url, mCluster.getOffset(), mCluster.length());
            }
        }
        return files;
        
    }

    private static String toSourceUrl(String url) {
        String[] nameAndSuffixOrEmpty = PathUtil.getNameAndSuffixOrEmpty(url);
        String name = nameAndSuffixOrEmpty[0] + "-sources" + nameAndSuffixOrEmpty[1];
        String pathWithoutFilename = PathUtil.getPathWithoutFilename(url);
        return pathWithoutFilename + "/" + name;
    }
    

    public static List<File> getAllJarSiblings(File currentJar) {
        if (currentJar == null) {
            return List.of();
        }
        File jarDir = currentJar.getParentFile();
        File[] listFiles = jarDir.listFiles(ff -> ff.isFile() && !ff.equals(currentJar) && ff.getName().endsWith(".jar"));
        return Arrays.asList(listFiles);
    }
}
