/*
 * BudgetedLoadControl is checked against a shared PlaybackBufferBudget. A player loads only after
 * onPrepared, and only while its allocator stays within its share of the budget. The budget
 * refuses another screen while that share is used up. The share is split among prepared players
 * and handed back when one calls onReleased.
 */
package app.telvanix.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.exoplayer.upstream.Allocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BudgetedLoadControlTest {
    /**
     * Media3's default segment size is 64 KiB, so a budget of four segments is 262,144 bytes.
     */
    private static final int SEGMENT = C.DEFAULT_BUFFER_SEGMENT_SIZE;

    @Test public void fullShareStopsLoadingAndRefusesAnotherScreenUntilReleased() {
        PlaybackBufferBudget budget = new PlaybackBufferBudget(4 * SEGMENT);
        BudgetedLoadControl first = new BudgetedLoadControl(budget, 2_000, 10_000, 500, 1_000);
        // An unprepared control asks for no loading even with nothing buffered.
        assertFalse(first.shouldContinueLoading(0, 0, 1f));
        first.onPrepared();
        assertTrue(first.shouldContinueLoading(0, 0, 1f));

        List<Allocation> held = new ArrayList<>();
        // Four allocations fill the whole four-segment budget held by this single player.
        for (int i = 0; i < 4; i++) held.add(first.getAllocator().allocate());
        assertFalse(first.shouldContinueLoading(0, 0, 1f));
        // With the budget spent, no further screen fits alongside the active players.
        assertFalse(budget.canAddScreen(true, budget.activePlayers()));

        for (Allocation allocation : held) first.getAllocator().release(allocation);
        // Returning the allocations to the allocator frees the budget for both a new screen and
        // more loading.
        assertTrue(budget.canAddScreen(true, budget.activePlayers()));
        assertTrue(first.shouldContinueLoading(0, 0, 1f));
    }

    @Test public void aSecondScreenHalvesTheShareAndReleaseGivesItBack() {
        PlaybackBufferBudget budget = new PlaybackBufferBudget(4 * SEGMENT);
        BudgetedLoadControl first = new BudgetedLoadControl(budget, 2_000, 10_000, 500, 1_000);
        BudgetedLoadControl second = new BudgetedLoadControl(budget, 2_000, 10_000, 500, 1_000);
        first.onPrepared();
        second.onPrepared();
        // With two prepared players each share is half, two segments. Two allocations therefore
        // already fill the first player's part.
        first.getAllocator().allocate();
        first.getAllocator().allocate();
        // Loading stops at the share limit even though the whole budget still has two free
        // segments.
        assertFalse(first.shouldContinueLoading(0, 0, 1f));
        // Buffered media with no room left still lets the player start rather than wait.
        assertTrue(first.shouldStartPlayback(null, null, 100_000, 1f, false, C.TIME_UNSET));

        // Releasing the second player returns its half. The first player's share grows back to
        // four segments, and the released control stops loading.
        second.onReleased();
        assertTrue(first.shouldContinueLoading(0, 0, 1f));
        assertFalse(second.shouldContinueLoading(0, 0, 1f));
    }
}
