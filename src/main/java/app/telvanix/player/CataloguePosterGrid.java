/*
 * Converts a screen width into usable grid width and picks a column count. For example, a 400-wide
 * phone leaves 368, which gives 2 columns, and a 1280 screen with a 200 selector leaves 904, which
 * gives 6 columns.
 */
package app.telvanix.player;

/** Width and column calculations for the catalogue poster grid. */
final class CataloguePosterGrid {
    private CataloguePosterGrid() {
    }

    static int usableWidth(int screenWidth, int selectorWidth, boolean phone) {
        // Never returns less than 100, however narrow the screen.
        return Math.max(100, phone ? screenWidth - 32 : screenWidth - 164 - selectorWidth - 12);
    }

    static int columns(int usableWidth, boolean phone) {
        if (phone) return usableWidth >= 420 ? 3 : (usableWidth >= 260 ? 2 : 1);
        return usableWidth >= 720 ? 6 : (usableWidth >= 590 ? 5
                : (usableWidth >= 440 ? 4 : (usableWidth >= 300 ? 3 : (usableWidth >= 200 ? 2 : 1))));
    }
}
