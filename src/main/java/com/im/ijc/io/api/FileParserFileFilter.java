/*
 * Filters a file chooser to directories and to files ending in a dot plus one of the given
 * extensions.
 */
package com.im.ijc.io.api;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of a {@link FileParser}: accepts directories and the files with one of its
 * extensions, case ignored.
 */
public class FileParserFileFilter extends FileFilter {

    private final String description;
    private final String[] extensions;

    public FileParserFileFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    public String[] getExtensions() {
        return extensions;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        // Locale.ENGLISH keeps lower-casing independent of the default locale, where for example a
        // Turkish locale lower-cases "I" differently.
        final String name = f.getName().toLowerCase(Locale.ENGLISH);
        for (final String ext : extensions) {
            // The dot is added here, so extensions are given without it; "sdf" accepts "a.SDF" but
            // not "asdf".
            if (name.endsWith("." + ext.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
