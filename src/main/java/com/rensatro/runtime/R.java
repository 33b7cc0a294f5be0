package com.rensatro.runtime;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_qq = 2131165305;
        public static int bg_wx = 2131165306;
        public static int ic_about = 2131165327;

        public static int ic_agreement_box = 2131165328;
        public static int ic_agreement_checked = 2131165329;
        public static int ic_back = 2131165331;
        public static int ic_brand_fallback = 2131165332;
        public static int ic_login_account = 2131165344;
        public static int ic_login_password = 2131165345;
        public static int ic_moon = 2131165349;
        public static int ic_pay_alipay = 2131165354;
        public static int ic_pay_douyin = 2131165355;
        public static int ic_pay_wechat = 2131165356;
        public static int ic_qq = 2131165357;
        public static int ic_refresh = 2131165358;
        public static int ic_sun = 2131165360;
        public static int ic_wx = 2131165361;
        public static int qk_host_brand = 2131165435;
    }

    public static final class style {
        private style() {}

        public static int Animation_QkRuntime = 2131755019;
        public static int Theme_QkRuntime = 2131755640;
    }

    public static final class xml {
        private xml() {}

        public static int qk_file_paths = 2131886080;
    }
}
