/*
 * Declares the buffered read side of a byte stream, built on Source and ReadableByteChannel and
 * backed by its own Buffer. It offers typed reads, UTF-8 reads, lookahead and selection against a
 * ByteStringList.
 */
package app.bytes;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedSource extends Source, ReadableByteChannel {
    Buffer buffer();

    boolean exhausted();

    byte[] readByteArray();

    /**
     * Fills the whole array or throws EOFException, so callers never get a partial fill without an
     * error.
     */
    void readFully(byte[] sink) throws EOFException;

    long readHexadecimalUnsignedLong() throws EOFException;

    int readInt();

    long readLong() throws EOFException;

    short readShort() throws EOFException;

    String readUtf8(long byteCount) throws EOFException;

    String readUtf8Line() throws EOFException;

    void require(long byteCount);

    /**
     * Matches upcoming bytes against the options list and returns an int result.
     */
    int select(ByteStringList options);

    void skip(long byteCount);

    long readAll(BufferedSink sink);

    /**
     * Returns the concrete BufferedSourceImpl type rather than the interface.
     */
    BufferedSourceImpl peek();

    long readDecimalLong() throws EOFException;

    String readString(Charset charset);

    boolean rangeEquals(long offset, ByteString bytes);

    InputStream inputStream();

    ByteString readByteString();

    ByteString readByteString(long byteCount);

    /**
     * Returns a boolean instead of throwing, unlike require, which takes the same byteCount
     * argument.
     */
    boolean request(long byteCount);

    byte readByte();

    void readFully(Buffer sink, long byteCount) throws EOFException;
}
