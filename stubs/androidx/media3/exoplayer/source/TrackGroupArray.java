// Stand-in for androidx.media3.exoplayer.source.TrackGroupArray: no tracks are extracted here.
package androidx.media3.exoplayer.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    private TrackGroupArray() {
    }
}
