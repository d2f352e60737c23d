package com.im.ijc.io.formats;

/**
 * A record of the file being imported could not be parsed.
 */
public class ParseException extends Exception {

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
