// Stand-in for androidx.media3.exoplayer.trackselection.ExoTrackSelection: the stand-in player
// selects no tracks, so it hands its LoadControl an empty array of these.
package androidx.media3.exoplayer.trackselection;

public interface ExoTrackSelection {
}
