package com.im.ijc.io.api;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openide.util.Lookup;

/**
 * Factory responsible for instantiating the appropriate file parsers
 * for a given file type.
 */
public final class FileParserFactory {

    private static final FileParserFactory INSTANCE = new FileParserFactory();
    private final Collection<? extends FileParser> fileParsers;

    private FileParserFactory() {
        fileParsers = Lookup.getDefault().lookupAll(FileParser.class);
    }

    public static synchronized FileParserFactory getDefault() {
        return INSTANCE;
    }
    
    public Collection<FileParserFileFilter> getFileFilters() {
        final List<FileParserFileFilter> filters = new ArrayList<FileParserFileFilter>();
        for (final FileParser fileParser : fileParsers) {
            filters.addAll(fileParser.getFileFilters());
        }
        return filters;
    }

    /*
     * Collects all the available parsers for a particular table file from every file parser whose
     * file filters accept the file.
     */
    public List<? extends Parser> findParsersFor(final File file) throws IOException {
        final List<Parser> parsers = new ArrayList<Parser>();
        for (final FileParser fileParser : fileParsers) {
            if (acceptsFile(file, fileParser.getFileFilters())) {
                parsers.addAll(fileParser.getParsersFor(file));
            }
        }
        return parsers;
    }
    
    private static boolean acceptsFile(final File file, final Collection<FileParserFileFilter> filters) {
        for (final FileParserFileFilter f : filters) {
            if (f.accept(file)) {
                return true;
            }
        }
        return false;
    }
}
