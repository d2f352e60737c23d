package com.im.ijc.io.formats;

/**
 * This class is a placeholder for options belonging to "null" parsing
 *
 */
public class NullParserOptions extends MolImporterOptions {

    public NullParserOptions() {
    }

}
