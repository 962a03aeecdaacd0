package com.jaldalio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_logo = 0x7f070069;
        public static int ic_brand_youtube = 0x7f070062;
        public static int ic_brand_facebook = 0x7f070057;
        public static int ic_brand_instagram = 0x7f070058;
        public static int ic_brand_tiktok = 0x7f07005f;
        public static int ic_brand_reddit = 0x7f07005a;
        public static int ic_brand_x = 0x7f070060;
        public static int ic_brand_threads = 0x7f07005e;
        public static int ic_brand_pinterest = 0x7f070059;
        public static int ic_brand_telegram = 0x7f07005d;
        public static int ic_brand_snapchat = 0x7f07005b;
        public static int ic_brand_ted = 0x7f07005c;
        public static int ic_brand_xiaohongshu = 0x7f070061;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
    }

    public static final class raw {
        private raw() {}
        public static int error = 0x7f0d0000;
        public static int success = 0x7f0d0001;
        public static int tap = 0x7f0d0002;
        public static int unlock = 0x7f0d0003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_JaldaLio = 0x7f0f010f;
    }
}
