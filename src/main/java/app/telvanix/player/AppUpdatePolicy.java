/*
 * A notice needs an available update with no failure shown and no suppression; a check runs when
 * manual, after a day, or when either timestamp is unset or in the future.
 */
package app.telvanix.player;

final class AppUpdatePolicy {
    static final long DAY_MILLIS = 86_400_000L;

    static boolean mayShowNotice(boolean updateAvailable, boolean failureShown, boolean suppressed) {
        return updateAvailable && !failureShown && !suppressed;
    }

    static boolean shouldCheck(boolean manual, long nowMillis, long lastCheckedMillis) {
        return manual || nowMillis <= 0L || lastCheckedMillis <= 0L
                || lastCheckedMillis > nowMillis || nowMillis - lastCheckedMillis >= DAY_MILLIS;
    }
}
