package com.galdera.yinxiaojing;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int app_bg = 2131034141;
        public static int app_gold = 2131034142;
        public static int app_muted = 2131034143;
        public static int app_primary = 2131034144;
        public static int app_text = 2131034145;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_about = 2131165327;

        public static int ic_launcher_bg = 2131165342;
        public static int ic_launcher_fg = 2131165343;
        public static int qk_host_brand = 2131165435;
        public static int splash_bg = 2131165436;
        public static int splash_logo = 2131165437;
        public static int splash_progress = 2131165438;
        public static int splash_transparent = 2131165439;
    }

    public static final class id {
        private id() {}

        public static int root = 2131231072;
        public static int splash = 2131231111;
        public static int splashBar = 2131231112;
        public static int splashLogo = 2131231113;
        public static int splashTitle = 2131231114;
        public static int webView = 2131231195;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689503;

        public static int splash_loading = 2131689656;
        public static int splash_slogan = 2131689657;
    }

    public static final class style {
        private style() {}

        public static int Theme_YinXiaoJing = 2131755641;
        public static int Theme_YinXiaoJing_Starting = 2131755642;
    }
}
