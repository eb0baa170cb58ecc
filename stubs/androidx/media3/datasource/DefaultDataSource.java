// Stand-in for androidx.media3.datasource.DefaultDataSource: file URIs (and paths with no scheme)
// go to a FileDataSource, every other URI to the base source the factory was given.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory baseFactory;

        public Factory(Context context, DataSource.Factory baseFactory) {
            this.baseFactory = baseFactory;
        }

        @Override public DataSource createDataSource() {
            return new DefaultDataSource(baseFactory.createDataSource());
        }
    }

    private final DataSource base;
    private final DataSource file = new FileDataSource();
    private DataSource active;

    private DefaultDataSource(DataSource base) {
        this.base = base;
    }

    @Override public void addTransferListener(TransferListener listener) {
        base.addTransferListener(listener);
        file.addTransferListener(listener);
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Only a missing or file scheme goes to the file source here, and everything else goes to
        // the base; media3 also sends asset, content, data and raw resource URIs to sources of
        // their own.
        active = scheme == null || "file".equalsIgnoreCase(scheme) ? file : base;
        return active.open(dataSpec);
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        return active.read(buffer, offset, length);
    }

    @Override public Uri getUri() {
        return active == null ? null : active.getUri();
    }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return active == null ? Collections.emptyMap() : active.getResponseHeaders();
    }

    @Override public void close() throws IOException {
        if (active == null) return;
        try {
            active.close();
        } finally {
            active = null;
        }
    }
}
