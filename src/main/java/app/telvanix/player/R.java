package app.telvanix.player;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131034112;
        public static int icon = 2131034198;
        public static int tv_banner = 2131034212;
        public static int tv_icon = 2131034213;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131492864;
    }

    public static final class xml {
        private xml() {}

        public static int app_update_paths = 2131623936;
    }
}
