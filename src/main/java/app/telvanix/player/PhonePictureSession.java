/*
 * Keeps one picture mode per orientation in memory only, both starting at 0; select stores
 * whatever PlayerPictureMode.resolve returns for the request with false as its first argument, and
 * mode reads it back.
 */
package app.telvanix.player;

/** Memory-only phone picture modes, one per orientation. */
final class PhonePictureSession {
    private int portrait = 0;
    private int landscape = 0;

    int mode(boolean landscapeMode) {
        return landscapeMode ? landscape : portrait;
    }

    void select(boolean landscapeMode, int requested) {
        int next = PlayerPictureMode.resolve(false, requested);
        if (landscapeMode) landscape = next;
        else portrait = next;
    }
}
