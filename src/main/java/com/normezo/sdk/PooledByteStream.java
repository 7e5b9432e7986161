/*
 * Backs a ByteArrayOutputStream with arrays borrowed from a ByteArrayPool, growing by taking a
 * larger array and handing the old one back. The first buffer is at least 256 bytes, and close
 * returns the current buffer to the pool.
 */
package com.normezo.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class PooledByteStream extends ByteArrayOutputStream {
    private final ByteArrayPool pool;

    PooledByteStream(ByteArrayPool byteArrayPool, int size) {
        this.pool = byteArrayPool;
        this.buf = this.pool.take(Math.max(size, 256));
    }

    @Override
    public void close() throws IOException {
        this.pool.release(this.buf);
        this.buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        this.pool.release(this.buf);
    }

    private void ensureCapacity(int extra) {
        if (this.count + extra > this.buf.length) {
            // Asks for double the needed size: with 300 bytes held and 100 more to write, the pool
            // is asked for 800 bytes and the 300 are copied over.
            byte[] newbuf = this.pool.take((this.count + extra) * 2);
            System.arraycopy(this.buf, 0, newbuf, 0, this.count);
            this.pool.release(this.buf);
            this.buf = newbuf;
        }
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        this.ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        this.ensureCapacity(1);
        super.write(oneByte);
    }
}
