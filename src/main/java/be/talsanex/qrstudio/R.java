package be.talsanex.qrstudio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f040000;
        public static int icon_background = 0x7f040007;
        public static int icon_foreground = 0x7f040008;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f090000;
        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int network_security = 0x7f0d0001;
        private xml() {}
    }
}
