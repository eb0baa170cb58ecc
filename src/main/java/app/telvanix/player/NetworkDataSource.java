/*
 * Routes each open to one of two readers by URI scheme: "smb" URIs get a new SmbSource built with
 * the stored credentials, and every other URI goes to a DefaultDataSource built once from the
 * given HTTP factory. Transfer listeners are kept in a list so each new SmbSource can be given
 * them, and they are also passed straight to the fallback. read, getUri, getResponseHeaders and
 * close all forward to whichever reader the last open chose. close then clears that choice.
 */
package app.telvanix.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class NetworkDataSource implements DataSource {
    private DataSource active;
    private final DataSource fallback;
    /**
     * A new SmbSource is made on every smb open, so listeners must be kept here and attached to
     * each one.
     */
    private final List<TransferListener> listeners = new ArrayList<>();
    private final String password;
    private final String username;

    public NetworkDataSource(Context context, DefaultHttpDataSource.Factory factory,
                             String username, String password) {
        fallback = new DefaultDataSource.Factory(context, factory).createDataSource();
        this.username = username;
        this.password = password;
    }

    @Override

    public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
        fallback.addTransferListener(listener);
    }

    @Override

    public long open(DataSpec dataSpec) throws IOException {
        // The scheme match ignores case. A URI with no scheme yields null here and goes to the
        // fallback.
        if ("smb".equalsIgnoreCase(dataSpec.uri.getScheme())) {
            active = new SmbSource(username, password);
            for (TransferListener listener : listeners) active.addTransferListener(listener);
        } else {
            active = fallback;
        }
        return active.open(dataSpec);
    }

    @Override

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return active.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        // Before any open, or after close, this returns null instead of forwarding.
        return active == null ? null : active.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return active == null ? Collections.emptyMap() : active.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        // Closing with nothing open does nothing. The finally block clears the reader even if its
        // close throws, so getUri then returns null.
        if (active == null) return;
        try {
            active.close();
        } finally {
            active = null;
        }
    }

    private static final class SmbSource extends BaseDataSource {
        private final String password;
        private final String user;
        private long remaining;
        private InputStream stream;
        private Uri uri;
        private boolean opened;

        SmbSource(String user, String password) {
            // Passing true marks this as a network source in its transfer-listener callbacks.
            super(true);
            this.user = user;
            this.password = password;
        }

        @Override

        public long open(DataSpec dataSpec) throws IOException {
            transferInitializing(dataSpec);
            uri = dataSpec.uri;
            stream = SmbFiles.open(uri.toString(), user, password, dataSpec.position);
            // The spec length may be C.LENGTH_UNSET, and it is returned unchanged, so the caller
            // then sees an unknown length.
            remaining = dataSpec.length;
            opened = true;
            transferStarted(dataSpec);
            return remaining;
        }

        @Override

        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            // Reads are capped at the bytes still owed. For example, with remaining 1000 and
            // length 4096, ask is 1000; if remaining is unset, the full length is asked. The cast
            // cannot overflow because the minimum never exceeds length.
            int ask = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
            int read = stream.read(buffer, offset, ask);
            if (read < 0) return C.RESULT_END_OF_INPUT;
            // Only a known length is counted down, so it can reach 0, and the next read reports
            // end of input.
            if (remaining != C.LENGTH_UNSET) remaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            uri = null;
            try {
                if (stream != null) stream.close();
            } finally {
                stream = null;
                // The opened flag makes transferEnded fire once per open, and never for a close
                // that had no open.
                if (opened) {
                    opened = false;
                    transferEnded();
                }
            }
        }
    }
}
