/* Stand-in for the chemistry toolkit's broken-record error: the record was read (the reader can go
   on with the next one) but its text does not hold a valid structure. */
package chemaxon.marvin.io;

public class MRecordParseException extends Exception {

    public MRecordParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
