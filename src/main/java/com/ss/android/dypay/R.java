package com.ss.android.dypay;

public final class R {
    private R() {
    }

    public static final class id {
        public static int dy_brand_loading_iv_logo = 2131230864;
        public static int dy_brand_loading_message = 2131230865;
        public static int dy_brand_loading_std_view = 2131230866;
        public static int dy_brand_loading_sub_message = 2131230867;
        public static int dy_brand_loading_view_root_layout = 2131230868;
        public static int dy_pay_back_view = 2131230869;
        public static int dy_pay_dialog_title = 2131230870;
        public static int dy_pay_iv_loading = 2131230871;
        public static int dy_pay_loading_view = 2131230872;
        public static int dy_pay_op_cancel = 2131230873;
        public static int dy_pay_op_confirm = 2131230874;
        public static int dy_pay_op_middle_divider = 2131230875;
        public static int dy_pay_op_top_divider = 2131230876;
        public static int dy_pay_titlebar_layout = 2131230877;
        public static int dy_pay_webview = 2131230878;
        public static int dy_pay_webview_title_bar = 2131230879;
        public static int dypay_entrance_root = 2131230880;
        public static int dypay_guide_desc = 2131230881;
        public static int dypay_guide_icon = 2131230882;
        public static int dypay_guide_overlay = 2131230883;
        public static int dypay_guide_title = 2131230884;
        public static int ll_dy_brand_loading = 2131230954;

        private id() {
        }
    }

    public static final class layout {
        public static int dypay_activity_entrance_layout = 2131427373;
        public static int dypay_activity_h5_layout = 2131427374;
        public static int dypay_dialog_layout = 2131427375;
        public static int dypay_loading_view_layout = 2131427376;
        public static int dypay_loading_view_std_layout = 2131427377;
        public static int dypay_view_guide_overlay = 2131427378;
        public static int dypay_view_standard_titlebar_layout = 2131427379;

        private layout() {
        }
    }

    public static final class drawable {
        public static int dypay_bg_dialog = 2131165320;
        public static int dypay_bg_guide_overlay = 2131165321;
        public static int dypay_bg_loading_view = 2131165322;
        public static int dypay_icon_guide_overlay_logo = 2131165323;
        public static int dypay_icon_loading_breathe_default = 2131165324;
        public static int dypay_icon_loading_circle = 2131165325;
        public static int dypay_icon_titlebar_left_arrow = 2131165326;

        private drawable() {
        }
    }

    public static final class style {
        public static int Dy_Pay_Dialog_Without_Layer = 2131755299;
        public static int Theme_DyPay = 2131755561;
        public static int Theme_DyPay_Translucent = 2131755562;

        private style() {
        }
    }

    public static final class color {
        public static int dypay_black_161823 = 2131034206;
        public static int dypay_black_161823_opacity_10 = 2131034207;
        public static int dypay_black_161823_opacity_75 = 2131034208;
        public static int dypay_blue_04498D = 2131034209;
        public static int dypay_guide_desc = 2131034210;
        public static int dypay_guide_overlay_bg = 2131034211;
        public static int dypay_guide_title = 2131034212;
        public static int dypay_red_fe2c55 = 2131034213;

        private color() {
        }
    }

    public static final class string {
        public static int dypay_allow = 2131689522;
        public static int dypay_ask_permission_video_capture = 2131689523;
        public static int dypay_being_loaded = 2131689524;
        public static int dypay_cancel = 2131689525;
        public static int dypay_cancel_pay = 2131689526;
        public static int dypay_close_text = 2131689527;
        public static int dypay_continue = 2131689528;
        public static int dypay_deny = 2131689529;
        public static int dypay_download_with_browser = 2131689530;
        public static int dypay_dy_pay = 2131689531;
        public static int dypay_goto_dy_fail = 2131689532;
        public static int dypay_goto_dy_success = 2131689533;
        public static int dypay_not_repeat_the_order = 2131689534;
        public static int dypay_retain_title = 2131689535;
        public static int dypay_system_error = 2131689536;

        private string() {
        }
    }
}
