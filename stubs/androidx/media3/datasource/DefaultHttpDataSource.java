// Stand-in for androidx.media3.datasource.DefaultHttpDataSource: reads http and https URIs through
// HttpURLConnection, asking for a byte range when the read starts past byte 0.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultHttpDataSource extends BaseDataSource {
    private static final int TIMEOUT_MS = 8_000;

    public static final class Factory implements DataSource.Factory {
        private final Map<String, String> headers = new HashMap<>();

        /** Request headers sent with every request of the sources this factory makes. */
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            headers.clear();
            headers.putAll(properties);
            return this;
        }

        @Override public DataSource createDataSource() {
            return new DefaultHttpDataSource(new HashMap<>(headers));
        }
    }

    private final Map<String, String> headers;

    private HttpURLConnection connection;
    private InputStream stream;
    private Uri uri;
    private long remaining;
    private boolean opened;

    private DefaultHttpDataSource(Map<String, String> headers) {
        super(true);
        this.headers = headers;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        uri = dataSpec.uri;
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
            String last = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
            connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + last);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            connection = null;
            // Any status outside 2xx becomes a plain IOException here; media3 throws an
            // InvalidResponseCodeException that carries the response code, the headers and the
            // body.
            throw new IOException("HTTP " + code + " for " + uri);
        }
        stream = connection.getInputStream();
        // A server that ignores the range sends the whole body, so the skipped part is read away.
        long skip = code == 200 ? dataSpec.position : 0;
        for (long left = skip; left > 0; ) {
            long skipped = stream.skip(left);
            if (skipped <= 0 && stream.read() < 0) throw new IOException("Position beyond the end of " + uri);
            left -= Math.max(1, skipped);
        }
        long content = connection.getContentLengthLong();
        remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : content >= 0 ? content - skip : C.LENGTH_UNSET;
        opened = true;
        transferStarted(dataSpec);
        return remaining;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int read = stream.read(buffer, offset, remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining));
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override public Uri getUri() {
        return uri;
    }

    @Override public Map<String, List<String>> getResponseHeaders() {
        if (connection == null) return Collections.emptyMap();
        Map<String, List<String>> headers = new HashMap<>(connection.getHeaderFields());
        headers.remove(null);
        return headers;
    }

    @Override public void close() throws IOException {
        uri = null;
        try {
            if (stream != null) stream.close();
        } finally {
            stream = null;
            if (connection != null) connection.disconnect();
            connection = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
