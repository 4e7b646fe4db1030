package com.telrozo.carbon.player.server;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f040030;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f060054;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
    }
}
