// Stand-in for androidx.media3.exoplayer.upstream.Allocator: hands out the segments that hold a
// player's buffered media.
package androidx.media3.exoplayer.upstream;

public interface Allocator {
    Allocation allocate();
    void release(Allocation allocation);
    void trim();
    int getTotalBytesAllocated();
    int getIndividualAllocationLength();
}
