/*
 * Writer that gathers all output in a StringBuilder read back through toString; close and flush do
 * nothing, so the writer keeps accepting text after close.
 */
package buffer;

import java.io.Serializable;
import java.io.Writer;

public class BufferWriter extends Writer implements Serializable {

    private final StringBuilder buffer;

    /**
     * size is only the starting capacity; the buffer grows past it.
     */
    public BufferWriter(int size) {
        buffer = new StringBuilder(size);
    }

    @Override public void close() {}
    @Override public Writer append(char value) { buffer.append(value); return this; }
    @Override public Writer append(CharSequence value) { buffer.append(value); return this; }
    @Override public Writer append(CharSequence value, int start, int end) { buffer.append(value, start, end); return this; }
    @Override public void flush() {}

    @Override public String toString() {
        return buffer.toString();
    }

    /**
     * A null string is skipped rather than appended as the text "null".
     */
    @Override public void write(String value) {
        if (value != null) {
            buffer.append(value);
        }
    }

    @Override public void write(char[] value, int offset, int len) {
        if (value != null) {
            buffer.append(value, offset, len);
        }
    }

}
