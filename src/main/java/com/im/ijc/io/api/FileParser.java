package com.im.ijc.io.api;

import java.io.File;
import java.util.Collection;

/**
 * Interface to be implemented by each DF parser that parses a particular type of file. This FileParser provides all of the
 * parsers that work on that type of file. Getting the parsers allowed for the file is provided as a method of the
 * implementing class to allow additional logic to be placed on the list of legal parser choices.
 */
public interface FileParser {
    /* Returns the parsers able to read the given file. */
    Collection<? extends Parser> getParsersFor(File file);

    Collection<FileParserFileFilter> getFileFilters();
}
