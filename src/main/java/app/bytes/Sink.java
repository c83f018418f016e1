/*
 * Declares a byte destination that takes data from a Buffer and can be flushed, closed and given a
 * Timeout.
 */
package app.bytes;

import java.io.Closeable;
import java.io.Flushable;

public interface Sink extends Closeable, Flushable {
    @Override // java.io.Closeable, java.lang.AutoCloseable
    void close();

    @Override // java.io.Flushable
    void flush();

    Timeout timeout();

    /**
     * byteCount says how many bytes to take from the given buffer.
     */
    void write(Buffer buffer, long byteCount);
}
