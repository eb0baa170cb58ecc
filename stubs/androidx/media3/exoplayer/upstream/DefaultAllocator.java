// Stand-in for androidx.media3.exoplayer.upstream.DefaultAllocator: counts the segments in use and
// keeps released ones for reuse, up to the target buffer size; trim frees the spare ones beyond it.
package androidx.media3.exoplayer.upstream;

import java.util.ArrayDeque;

public final class DefaultAllocator implements Allocator {
    private final boolean trimOnReset;
    private final int segmentSize;
    private final ArrayDeque<Allocation> spare = new ArrayDeque<>();
    private int allocated;
    private int targetBufferSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.segmentSize = individualAllocationSize;
    }

    /** Called by the load control when a player is prepared, stopped or released. */
    public synchronized void reset() {
        if (trimOnReset) setTargetBufferSize(0);
    }

    public synchronized void setTargetBufferSize(int targetBufferSize) {
        boolean smaller = targetBufferSize < this.targetBufferSize;
        this.targetBufferSize = targetBufferSize;
        if (smaller) trim();
    }

    @Override public synchronized Allocation allocate() {
        allocated++;
        Allocation reused = spare.poll();
        return reused != null ? reused : new Allocation(new byte[segmentSize], 0);
    }

    @Override public synchronized void release(Allocation allocation) {
        allocated--;
        spare.push(allocation);
    }

    @Override public synchronized void trim() {
        // Segments in use count against the target first; spare ones beyond what is left go.
        int segmentsForTarget = (targetBufferSize + segmentSize - 1) / segmentSize;
        int keep = Math.max(0, segmentsForTarget - allocated);
        while (spare.size() > keep) spare.pop();
    }

    @Override public synchronized int getTotalBytesAllocated() {
        return allocated * segmentSize;
    }

    @Override public int getIndividualAllocationLength() {
        return segmentSize;
    }
}
