/* Stand-in for the chemistry toolkit's molecule input stream: a byte stream of a structure file in
   a given format (null: recognised from the content), read line by line with line grabbing. */
package chemaxon.formats;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class MolInputStream extends InputStream {

    private final BufferedInputStream in;
    final String format;
    final Charset charset;
    private long filePointer;
    private int lineCount;
    private StringBuilder grabbing;
    private String grabbedLines = "";
    private String lastLine;
    private int lastLineBytes;
    private boolean pushedBack;

    public MolInputStream(InputStream is, String format) {
        this(is, format, StandardCharsets.UTF_8);
    }

    public MolInputStream(InputStream is, String format, String encoding) throws UnsupportedEncodingException {
        this(is, format, toCharset(encoding));
    }

    MolInputStream(InputStream is, String format, Charset charset) {
        this.in = new BufferedInputStream(is);
        this.format = format;
        this.charset = charset;
    }

    private static Charset toCharset(String encoding) throws UnsupportedEncodingException {
        try {
            return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /** Starts collecting the lines read from now on. */
    public void startGrabLines() {
        grabbing = new StringBuilder();
    }

    /** Stops collecting; the lines collected become {@link #getGrabbedLines()}. */
    public void endGrabLines() {
        if (grabbing != null) {
            grabbedLines = grabbing.toString();
            grabbing = null;
        }
    }

    /** The lines read between the last start and end of grabbing, each ended by a new line. */
    public String getGrabbedLines() {
        return grabbedLines;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            filePointer++;
        }
        return b;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /** The beginning of the stream, at most {@code max} bytes, without consuming it. */
    String peek(int max) throws IOException {
        in.mark(max);
        byte[] buf = in.readNBytes(max);
        in.reset();
        return new String(buf, charset);
    }

    /** The next line without its line end, null at the end of the stream. */
    String readLine() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            filePointer += lastLineBytes;
            return counted(lastLine);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            filePointer++;
            if (b == '\n') {
                break;
            }
            buf.write(b);
        }
        if (b < 0 && buf.size() == 0) {
            return null;
        }
        lastLineBytes = buf.size() + (b == '\n' ? 1 : 0);
        String line = buf.toString(charset);
        lastLine = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        return counted(lastLine);
    }

    private String counted(String line) {
        lineCount++;
        if (grabbing != null) {
            grabbing.append(line).append('\n');
        }
        return line;
    }

    /** Gives the last line read back, so that the next readLine() returns it again. */
    void pushBack() {
        pushedBack = true;
        lineCount--;
        filePointer -= lastLineBytes;
        if (grabbing != null && grabbing.length() >= lastLine.length() + 1) {
            grabbing.setLength(grabbing.length() - lastLine.length() - 1);
        }
    }

    int getLineCount() {
        return lineCount;
    }

    long getFilePointer() {
        return filePointer;
    }
}
