package kg.megavents.gps_tabel;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int launch_background = 0x7f0800b4;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f120126;
        public static int NormalTheme = 0x7f120141;
    }

    public static final class xml {
        private xml() {}
        public static int ota_update_paths = 0x7f140007;
    }
}
