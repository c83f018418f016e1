/*
 * Declares a byte origin that reads into a Buffer, with a Timeout, and can be closed.
 */
package app.bytes;

import java.io.Closeable;

public interface Source extends Closeable {
    long read(Buffer buffer, long byteCount);

    Timeout timeout();
}
