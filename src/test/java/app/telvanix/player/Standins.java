package app.telvanix.player;

import app.telvanix.stubs.ProviderStub;

import java.io.IOException;

/** The provider stand-in with its ready M3U playlist, for runs that add a playlist. */
final class Standins implements AutoCloseable {
    final ProviderStub provider = new ProviderStub();
    String base;

    static Standins start() throws IOException {
        Standins standins = new Standins();
        standins.base = standins.provider.start(0);
        return standins;
    }

    String playlistUrl() {
        return base + "/get.php?username=" + provider.username() + "&password=" + provider.password()
                + "&type=m3u_plus&output=ts";
    }

    @Override public void close() { provider.stop(); }
}
