/*
 * Splits a fixed byte capacity evenly among registered playback slots and tells each slot whether
 * it may load more. register() returns a Slot wired to a supplier of that player's allocated bytes
 * and a consumer for its retention target. Each register() and effective release() pushes the new
 * equal share to every slot, and decision() re-sends it. The slot set, the suppliers and the
 * consumers are all used under the budget object's monitor. canAddScreen() is a separate admission
 * check before another player is added.
 */
package app.telvanix.player;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

final class PlaybackBufferBudget {
    /**
     * Upper bound for forMaxHeap(), small enough that the cast to int there cannot overflow.
     */
    private static final long MAX_CAPACITY_BYTES = 64L << 20;
    private final int capacity;
    /**
     * Keeps registration order. Slot does not override equals, so each register() call adds a
     * distinct entry. Guarded by this object's monitor.
     */
    private final Set<Slot> slots = new LinkedHashSet<>();

    PlaybackBufferBudget(int capacityBytes) {
        if (capacityBytes <= 0) {
            throw new IllegalArgumentException("A positive buffer budget is required");
        }
        capacity = capacityBytes;
    }

    /**
     * A 256 MiB heap gives 268435456 / 6 = 44739242 bytes. 512 MiB would give about 85 MiB and is
     * capped at 64 MiB. max(1, …) keeps a heap under 6 bytes from reaching the constructor as 0.
     */
    static PlaybackBufferBudget forMaxHeap(long maxHeapBytes) {
        if (maxHeapBytes <= 0) {
            throw new IllegalArgumentException("A positive app heap limit is required");
        }
        // A sixth of the heap, capped at 64 MiB.
        long limited = maxHeapBytes / 6;
        return new PlaybackBufferBudget((int) Math.min(MAX_CAPACITY_BYTES, Math.max(1, limited)));
    }

    int capacityBytes() {
        return capacity;
    }

    synchronized int activePlayers() {
        return slots.size();
    }

    /**
     * Negative allocation readings count as zero, so one odd supplier cannot shrink the total.
     */
    synchronized long totalBytes() {
        long total = 0;
        for (Slot slot : slots) total += Math.max(0, slot.allocated.getAsInt());
        return total;
    }

    /**
     * With capacity 60 MB and 2 active players, the limit is 60 * 2 / 3 = 40 MB, leaving 20 MB for
     * a third. The player count comes from the caller, not from the slot set.
     */
    synchronized boolean canAddScreen(boolean allocationEngaged, int activePlayers) {
        if (!allocationEngaged || activePlayers <= 0) return true;
        // Existing players must leave at least one equal share free for the new one.
        long existingPlayersLimit = (long) capacity * activePlayers / (activePlayers + 1L);
        return totalBytes() <= existingPlayersLimit;
    }

    synchronized Slot register(IntSupplier allocated, IntConsumer setRetentionTarget) {
        Slot slot = new Slot(allocated, setRetentionTarget);
        slots.add(slot);
        updateRetentionTargets();
        return slot;
    }

    /**
     * With more slots than capacity bytes, each slot still gets 1 byte, never 0. For example, 30
     * MB over 3 slots gives 10 MB each.
     */
    private int quotaBytes() {
        if (slots.isEmpty()) return 0;
        // Retention is a target, not a hard allocator limit. Each registered
        // player gets an equal share of the capacity.
        return Math.max(1, capacity / slots.size());
    }

    private void updateRetentionTargets() {
        int quota = quotaBytes();
        for (Slot slot : slots) slot.retentionTarget.accept(quota);
    }

    final class Slot {
        private final IntSupplier allocated;
        private final IntConsumer retentionTarget;

        private Slot(IntSupplier allocated, IntConsumer retentionTarget) {
            this.allocated = allocated;
            this.retentionTarget = retentionTarget;
        }

        Decision decision() {
            synchronized (PlaybackBufferBudget.this) {
                // A released slot gets a refusing decision with zero own and quota bytes, but
                // still sees the live total.
                if (!slots.contains(this)) return new Decision(false, 0, 0, totalBytes());
                int quota = quotaBytes();
                // Re-sending the share on every call keeps this slot's target in step with
                // registrations made since its last decision.
                retentionTarget.accept(quota);
                long total = 0;
                int own = 0;
                for (Slot slot : slots) {
                    int bytes = Math.max(0, slot.allocated.getAsInt());
                    total += bytes;
                    if (slot == this) own = bytes;
                }
                // Loading needs room both in its own share and in the total. For example, quota
                // 20, own 15 and total 62 against capacity 60 gives false.
                boolean canLoad = own < quota && total < capacity;
                return new Decision(canLoad, own, quota, total);
            }
        }

        void release() {
            synchronized (PlaybackBufferBudget.this) {
                // Only the first release() has an effect. The slot leaves the set before shares
                // are recomputed, so its share is split among the rest and its own target drops to
                // 0.
                if (slots.remove(this)) {
                    retentionTarget.accept(0);
                    updateRetentionTargets();
                }
            }
        }
    }

    static final class Decision {
        final boolean canLoad;
        final int ownBytes;
        final int quotaBytes;
        final long totalBytes;

        Decision(boolean canLoad, int ownBytes, int quotaBytes, long totalBytes) {
            this.canLoad = canLoad;
            this.ownBytes = ownBytes;
            this.quotaBytes = quotaBytes;
            this.totalBytes = totalBytes;
        }

        boolean canStart(long bufferedDurationUs, boolean delegateStarts) {
            // Returns true whenever delegateStarts is set. Otherwise it is true only when
            // something is buffered and loading is refused, so a slot held at its limit may start
            // on what it already has.
            return delegateStarts || (bufferedDurationUs > 0 && !canLoad);
        }
    }
}
