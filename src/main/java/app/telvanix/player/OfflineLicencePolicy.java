/*
 * Decides who may hold offline downloads and issues short leases that expire by whichever clock
 * advances faster. A lease records the issue time, an expiry capped at GRACE, and wall and elapsed
 * clock readings plus a boot number. advance must be called with fresh readings before now is
 * trusted, and it refuses any clock that moves backwards or a changed binding or boot. outage
 * separately sorts failed network requests into transient outages versus definite refusals.
 */
package app.telvanix.player;

/** Bounded offline licence policy for downloads. */
final class OfflineLicencePolicy {
    /**
     * Longest span a lease may cover, in the same units as the wall and lifetime values; issue
     * caps expiry at this distance and advance rejects leases stretched beyond it.
     */
    static final long GRACE = 604_800_000L;

    static boolean eligible(boolean signedIn, String role, boolean suspended) {
        return signedIn && !suspended && ("subscription".equals(role)
                || "admin".equals(role)
                || "testing".equals(role));
    }

    /**
     * Returns null instead of throwing on any bad input; wall must leave room for wall + GRACE
     * without overflow, and lifetime must lie after wall so the lease has a positive span.
     */
    static Lease issue(String binding, long wall, long lastWall, long lastElapsed, int boot,
            long lifetime) {
        if (binding == null || binding.isEmpty() || wall <= 0
                || wall > Long.MAX_VALUE - GRACE || lastWall <= 0 || lastElapsed < 0
                || boot < 0 || lifetime <= wall) return null;
        Lease lease = new Lease();
        lease.binding = binding;
        lease.issuedAt = wall;
        // Expiry is the earlier of the grace window and the caller's lifetime, e.g. wall 1000 and
        // lifetime 5000 give 5000 when GRACE is larger than 4000.
        lease.expiresAt = Math.min(wall + GRACE, lifetime);
        // Both the issue and the latest clock readings start from the caller's last observed
        // values, which is the baseline advance measures progress against.
        lease.lastWall = lease.issuedWall = lastWall;
        lease.lastElapsed = lease.issuedElapsed = lastElapsed;
        lease.boot = boot;
        return lease;
    }

    /**
     * Fails, leaving the lease untouched, when the binding or boot differs, when stored fields
     * break the issue invariants, or when either clock reads lower than before.
     */
    static boolean advance(Lease lease, String binding, long wall, long elapsed, int boot) {
        if (lease == null || binding == null || !binding.equals(lease.binding)
                || lease.boot < 0 || boot != lease.boot || lease.issuedAt <= 0
                || lease.expiresAt <= lease.issuedAt || lease.expiresAt - lease.issuedAt > GRACE
                || wall < lease.lastWall
                || elapsed < lease.lastElapsed || wall < lease.issuedWall || elapsed < lease.issuedElapsed)
            return false;
        // Takes the larger of the two clock deltas, so moving only the wall clock back cannot
        // extend a lease; e.g. span 100, wall delta 30 and elapsed delta 120 gives 120, which is
        // refused.
        long advance = Math.max(wall - lease.issuedWall, elapsed - lease.issuedElapsed);
        if (advance < 0 || advance >= lease.expiresAt - lease.issuedAt) return false;
        lease.lastWall = wall;
        lease.lastElapsed = elapsed;
        return true;
    }

    /**
     * Derives the lease's current time from the last readings accepted by advance, so it only
     * moves forward after a successful advance.
     */
    static long now(Lease lease) {
        return lease.issuedAt + Math.max(lease.lastWall - lease.issuedWall,
                lease.lastElapsed - lease.issuedElapsed);
    }

    static boolean outage(Throwable error, int status) {
        // Any HTTP error status decides the answer on its own: 408, 429 and 5xx count as outages,
        // other 4xx as refusals, and the error is not inspected.
        if (status >= 400) return status == 408 || status == 429 || status >= 500;
        // With no error status, the cause chain is walked so a wrapped DNS, socket, timeout or TLS
        // failure still counts as an outage.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof java.net.UnknownHostException
                    || current instanceof java.net.SocketException
                    || current instanceof java.io.InterruptedIOException
                    || current instanceof javax.net.ssl.SSLException) return true;
        }
        return false;
    }

    static final class Lease {
        String binding;
        long issuedAt;
        long issuedWall;
        long expiresAt;
        long lastWall;
        long lastElapsed;
        long issuedElapsed;
        int boot;
    }
}
