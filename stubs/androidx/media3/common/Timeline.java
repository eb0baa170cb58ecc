// Stand-in for androidx.media3.common.Timeline: the stand-in player plays one item and models no
// windows or periods, so it hands one plain instance per item to its LoadControl.
package androidx.media3.common;

public class Timeline {
}
