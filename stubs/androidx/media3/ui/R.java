// Stand-in for the resource ids of androidx.media3.ui: the one view id the app looks up. Its type
// byte (0x99) lies beyond every type that aapt numbers for the app, so it cannot clash.
package androidx.media3.ui;

public final class R {
    public static final class id {
        public static final int exo_controller = 0x7f990001;

        private id() {
        }
    }

    private R() {
    }
}
