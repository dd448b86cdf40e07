/*
 * Wraps an input stream so every byte read from it is also written to a branch output stream, in
 * the same order and amount. Closing first drains whatever is still unread into the branch. It
 * then closes the input, ignoring its errors, and last the branch.
 */
package com.welmevel.sup.android.asset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends InputStream {

    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int EOF = -1;

    private final InputStream in;
    private final OutputStream branch;

    public TeeInputStream(final InputStream in, final OutputStream branch) {
        this.in = in;
        this.branch = branch;
    }

    @Override
    public void close() throws IOException {
        try {
            readAll();
        } finally {
            // The finally block closes the branch even when draining throws, and an input close
            // error is swallowed so the branch close still runs.
            closeQuietly(in);
            branch.close();
        }
    }

    /**
     * Closes the given resource, suppressing any {@link Exception}.
     */
    private static void closeQuietly(final AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public int read() throws IOException {
        final int ch = in.read();
        if (ch != EOF) {
            branch.write(ch);
        }
        return ch;
    }

    @Override
    public int read(final byte[] bts, final int st, final int len) throws IOException {
        final int n = in.read(bts, st, len);
        if (n != EOF) {
            // The branch receives only the n bytes actually read, starting at st, never the whole
            // buffer.
            branch.write(bts, st, n);
        }
        return n;
    }

    /**
     * Drains the remaining input; read() already copies each chunk to the branch.
     */
    private void readAll() throws IOException {
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        while (read(buffer, 0, DEFAULT_BUFFER_SIZE) > 0) {
            // keep reading until the input is exhausted
        }

    }

    @Override
    public int read(final byte[] bts) throws IOException {
        final int n = in.read(bts);
        if (n != EOF) {
            branch.write(bts, 0, n);
        }
        return n;
    }
}
