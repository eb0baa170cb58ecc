// Stand-in for androidx.media3.datasource.FileDataSource: reads a local file from a byte position.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource extends BaseDataSource {
    private RandomAccessFile file;
    private Uri uri;
    private long remaining;
    private boolean opened;

    public FileDataSource() {
        super(false);
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        uri = dataSpec.uri;
        file = new RandomAccessFile(uri.getPath(), "r");
        // Failures reach the caller as plain IOExceptions, such as EOFException or what
        // RandomAccessFile throws, whereas media3's FileDataSource wraps them in
        // FileDataSourceException with a PlaybackException error code.
        if (dataSpec.position > file.length()) throw new EOFException("Position beyond the end of " + uri);
        file.seek(dataSpec.position);
        remaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
        opened = true;
        transferStarted(dataSpec);
        return remaining;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int read = file.read(buffer, offset, (int) Math.min(length, remaining));
        if (read < 0) return C.RESULT_END_OF_INPUT;
        remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override public Uri getUri() {
        return uri;
    }

    @Override public void close() throws IOException {
        uri = null;
        try {
            if (file != null) file.close();
        } finally {
            file = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
