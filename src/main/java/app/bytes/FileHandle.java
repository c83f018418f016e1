/*
 * Wraps a RandomAccessFile with a count of open readers, so that readers opened from the handle
 * keep the file open after close is requested. A ReentrantLock guards the closed flag and
 * openCount, while the file operations run under the object's own monitor. Each opener checks
 * closed and bumps openCount before it builds its reader, and close releases the file only when no
 * opens are counted.
 */
package app.bytes;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

public final class FileHandle implements Closeable {
    /**
     * When false, open and flush fail with IllegalStateException.
     */
    public final boolean readWrite;
    public final ReentrantLock lock = new ReentrantLock();
    public final RandomAccessFile file;
    /**
     * Raised by open and newReader; while it is non-zero, close leaves the file itself open.
     */
    public int openCount;
    public boolean closed;

    public FileHandle(boolean readWrite, RandomAccessFile randomAccessFile) {
        this.readWrite = readWrite;
        this.file = randomAccessFile;
    }

    /**
     * Works only on read-write handles. The closed check and the increment happen while the lock
     * is held once, so a close cannot land between them.
     */
    public static FileHandleReader open(FileHandle fileHandle) {
        ReentrantLock reentrantLock;
        if (!fileHandle.readWrite) {
            throw new IllegalStateException("file handle is read-only");
        }
        reentrantLock = fileHandle.lock;
        reentrantLock.lock();
        try {
            if (fileHandle.closed) {
                throw new IllegalStateException("closed");
            }
            int count = fileHandle.openCount + 1;
            fileHandle.openCount = count;
        } finally {
            reentrantLock.unlock();
        }
        return new FileHandleReader(fileHandle);
    }

    /**
     * Fails with IllegalStateException once the handle is closed; otherwise it returns the file's
     * current length in bytes.
     */
    public final long size() throws IOException {
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            if (this.closed) {
                throw new IllegalStateException("closed");
            }
        } finally {
            reentrantLock.unlock();
        }
        synchronized (this) {
            return this.file.length();
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            if (this.closed) {
                return;
            }
            this.closed = true;
            if (this.openCount != 0) {
                return;
            }
        } finally {
            reentrantLock.unlock();
        }
        try {
            synchronized (this) {
                this.file.close();
            }
        } catch (IOException e) {
            // close() declares no checked exceptions, so the failure is rethrown unchecked
            throw FileHandle.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Unlike open, this also works on read-only handles; the new reader starts at fileOffset.
     */
    public final FileSource newReader(long fileOffset) {
        ReentrantLock reentrantLock;
        reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            if (this.closed) {
                throw new IllegalStateException("closed");
            }
            this.openCount++;
        } finally {
            reentrantLock.unlock();
        }
        return new FileSource(this, fileOffset);
    }

    public final void flush() throws IOException {
        ReentrantLock reentrantLock;
        if (!this.readWrite) {
            throw new IllegalStateException("file handle is read-only");
        }
        reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            if (this.closed) {
                throw new IllegalStateException("closed");
            }
        } finally {
            reentrantLock.unlock();
        }
        synchronized (this) {
            // FileDescriptor.sync forces buffered file data out to the storage device before the
            // call returns.
            this.file.getFD().sync();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
