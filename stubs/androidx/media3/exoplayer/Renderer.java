// Stand-in for androidx.media3.exoplayer.Renderer: the stand-in player renders nothing, so it hands
// its LoadControl an empty array of these.
package androidx.media3.exoplayer;

public interface Renderer {
}
