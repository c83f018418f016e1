/*
 * Declares the buffered write side of a byte stream, built on Sink and WritableByteChannel, that
 * keeps its own Buffer. Most write methods return the sink itself, so calls can be chained.
 */
package app.bytes;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    Buffer buffer();

    @Override // app.bytes.Sink, java.io.Flushable
    void flush();

    BufferedSink write(byte[] source);

    /**
     * The offset comes before the array in this signature, unlike the single-array overload.
     */
    BufferedSink write(int offset, byte[] source, int byteCount);

    BufferedSink writeHexadecimalUnsignedLong(long value);

    BufferedSink writeInt(int value);

    BufferedSink writeShortLe(int value);

    BufferedSink writeUtf8(String string);

    /**
     * Returns a long count, so it can report totals larger than an int can hold.
     */
    long writeAll(Source source);

    BufferedSink writeDecimalLong(long value);

    OutputStream outputStream();

    BufferedSink emit();

    BufferedSink writeByte(int value);

    BufferedSink write(ByteString byteString);

    BufferedSink emitCompleteSegments();
}
