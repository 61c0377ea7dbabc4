/*
 * Tees a stream: every byte that read(byte[], int, int) returns from the wrapped stream is also
 * written, in the same order, to the branch stream; InflaterInputStream reads its source only that
 * way. OutboundThread wraps the raw remote socket stream in it so the zlib dump receives the
 * compressed bytes while the InflaterInputStream still reads them all. The branch is shared by all
 * connections and is never closed here.
 */
package br.com.fennetia.umdftcp.sample;

import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * InputStream that copies the bytes it reads into a branch file stream.
 *
 */
public class BranchInputStream extends FilterInputStream {

    private FileOutputStream branch = null;

    public BranchInputStream(InputStream in, FileOutputStream branch) {
        super(in);
        this.branch = branch;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read_bytes = in.read(buffer, offset, length);
        if (read_bytes > 0) {
            branch.write(buffer, offset, read_bytes);
        }
        return read_bytes;
    }
}
