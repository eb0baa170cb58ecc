package app.telvanix.player;

/** A catalogue of one section as the browse pages show it. */
class BrowseCatalogue {
    /** True when the item belongs to the scope's playlist; "@telvanix:all-playlists" takes all. */
    static boolean fromPlaylist(PlayerModels.Channel item, String scope) {
        return "@telvanix:all-playlists".equals(scope) || item.playlistId.equals(scope);
    }
}
