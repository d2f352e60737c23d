/* Stand-in for the chemistry toolkit's positioned stream: reads lines and tells the byte position. */
package chemaxon.marvin.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PositionedInputStream extends InputStream {

    private final BufferedInputStream in;
    private long filePointer;

    public PositionedInputStream(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            filePointer++;
        }
        return b;
    }

    /** The next line (UTF-8) without its line end, null at the end of the stream. */
    public String readLine() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = read()) >= 0 && b != '\n') {
            buf.write(b);
        }
        if (b < 0 && buf.size() == 0) {
            return null;
        }
        String line = buf.toString(StandardCharsets.UTF_8);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    public long getFilePointer() {
        return filePointer;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
