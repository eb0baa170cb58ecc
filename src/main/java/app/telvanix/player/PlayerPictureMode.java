package app.telvanix.player;

final class PlayerPictureMode {
    private PlayerPictureMode() {
    }

    // Mode 3 falls back to mode 0 when the current window does not support it;
    // any other stored mode is used as is.
    static int resolve(boolean supportedByCurrentWindow, int storedMode) {
        // The stored value is not changed, so mode 3 returns once the window supports it.
        if (!supportedByCurrentWindow && storedMode == 3) return 0;
        return storedMode;
    }
}
