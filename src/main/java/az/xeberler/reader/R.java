package az.xeberler.reader;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_red = 0x7f030002;
        public static int ic_launcher_background = 0x7f030009;
        public static int window_bg = 0x7f03000e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050009;
        public static int ic_notification = 0x7f05000a;
        public static int ic_splash = 0x7f05000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class plurals {
        private plurals() {}
        public static int notif_new_count = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
        public static int channel_news = 0x7f0b0009;
        public static int channel_news_desc = 0x7f0b000a;
    }

    public static final class style {
        private style() {}
        public static int Theme_Xeberler = 0x7f0c0014;
        public static int Theme_Xeberler_Splash = 0x7f0c0015;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
    }
}
