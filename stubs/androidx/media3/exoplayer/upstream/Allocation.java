// Stand-in for androidx.media3.exoplayer.upstream.Allocation: one buffer segment handed out by an Allocator.
package androidx.media3.exoplayer.upstream;

public final class Allocation {
    public final byte[] data;
    public final int offset;

    public Allocation(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
