package app.ralbero.dsnative;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_background = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int network_security = 0x7f0c0001;

        private xml() {
        }
    }
}
