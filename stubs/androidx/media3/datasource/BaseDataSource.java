// Stand-in for androidx.media3.datasource.BaseDataSource: keeps the transfer listeners and tells
// them of a transfer's start, bytes and end.
package androidx.media3.datasource;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override public final void addTransferListener(TransferListener listener) {
        // A null listener is stored and fails only when a transfer is reported; media3 rejects it
        // with a NullPointerException as soon as it is added.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener listener : listeners) listener.onTransferInitializing(this, dataSpec, isNetwork);
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener listener : listeners) listener.onTransferStart(this, dataSpec, isNetwork);
    }

    protected final void bytesTransferred(int bytes) {
        for (TransferListener listener : listeners) listener.onBytesTransferred(this, dataSpec, isNetwork, bytes);
    }

    protected final void transferEnded() {
        for (TransferListener listener : listeners) listener.onTransferEnd(this, dataSpec, isNetwork);
        dataSpec = null;
    }
}
