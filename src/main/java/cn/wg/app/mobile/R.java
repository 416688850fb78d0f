package cn.wg.app.mobile;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static final int top_bar = 2131231228;
        public static final int tab_scroll = 2131231187;
        public static final int tab_container = 2131231186;
        public static final int tags_bar = 2131231201;
        public static final int btn_history = 2131230824;
        public static final int keyword = 2131230969;
        public static final int btn_clear = 2131230822;
        public static final int btn_search = 2131230830;
        public static final int btn_go = 2131230823;
        public static final int loading = 2131230980;
        public static final int grid = 2131230942;
        public static final int sub_filter = 2131231177;
        public static final int sub_scroll = 2131231178;
        public static final int btn_back = 2131230820;
        public static final int title_bar = 2131231223;
        public static final int breadcrumb = 2131230819;
        public static final int page_info = 2131231083;
        public static final int btn_prev = 2131230828;
        public static final int btn_next = 2131230825;
        public static final int poster = 2131231098;
        public static final int name = 2131231043;
        public static final int meta = 2131231008;
        public static final int synopsis = 2131231184;
        public static final int remarks = 2131231108;
        public static final int btn_play = 2131230827;
        public static final int ep_grid = 2131230915;
        public static final int surface = 2131231183;
        public static final int touch_area = 2131231229;
        public static final int title = 2131231221;
        public static final int btn_prev_ep = 2131230829;
        public static final int btn_next_ep = 2131230826;
        public static final int cast_status = 2131230837;
        public static final int btn_cast = 2131230821;
        public static final int center_loading = 2131230842;
        public static final int progress = 2131231100;
        public static final int bottom_controls = 2131230814;
        public static final int time_current = 2131231219;
        public static final int seek_bar = 2131231138;
        public static final int time_duration = 2131231220;
        public static final int btn_toggle = 2131230831;
        public static final int subtitle = 2131231181;
        public static final int rv_content = 2131231117;
        public static final int empty_view = 2131230910;
        public static final int related_title = 2131231107;
        public static final int related_grid = 2131231106;
        public static final int meta_grid = 2131231009;
    }
    public static final class layout {
        private layout() {}
        public static final int activity_main = 2131427359;
        public static final int activity_history = 2131427357;
        public static final int activity_search = 2131427361;
        public static final int activity_list = 2131427358;
        public static final int activity_detail = 2131427356;
        public static final int activity_play = 2131427360;
        public static final int item_vod_card = 2131427379;
        public static final int item_episode = 2131427378;
    }
    public static final class string {
        private string() {}
        public static final int tab_recommend = 2131689655;
        public static final int tab_series = 2131689657;
        public static final int tab_movies = 2131689654;
        public static final int tab_variety = 2131689658;
        public static final int tab_anime = 2131689652;
        public static final int tab_search = 2131689656;
        public static final int tab_history = 2131689653;
        public static final int history_title = 2131689524;
        public static final int history_delete = 2131689522;
        public static final int history_clear = 2131689521;
        public static final int history_empty = 2131689523;
        public static final int search_hint = 2131689642;
        public static final int search_empty = 2131689641;
        public static final int search_result_fmt = 2131689644;
        public static final int loading = 2131689528;
        public static final int load_error = 2131689527;
        public static final int trending_title = 2131689659;
        public static final int view_more = 2131689660;
        public static final int page_fmt = 2131689630;
        public static final int page_prev = 2131689632;
        public static final int page_next = 2131689631;
        public static final int synopsis_title = 2131689651;
        public static final int btn_play = 2131689509;
        public static final int btn_continue_play = 2131689508;
        public static final int episodes_title = 2131689514;
        public static final int related_title = 2131689639;
        public static final int resume_title = 2131689640;
        public static final int prev_ep = 2131689638;
        public static final int next_ep = 2131689629;
        public static final int app_name = 2131689500;
    }
    public static final class drawable {
        private drawable() {}
        public static final int bg_badge = 2131165305;
        public static final int bg_tab = 2131165308;
        public static final int bg_progress = 2131165307;
        public static final int ic_banner = 2131165324;
        public static final int bg_vod_card = 2131165309;
        public static final int ic_launcher = 2131165328;
        public static final int bg_ep_btn = 2131165306;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int app_logo = 2131558400;
    }
    public static final class dimen {
        private dimen() {}
        public static final int top_bar_height = 2131100460;
        public static final int bottom_nav_height = 2131099730;
        public static final int spacing_xs = 2131100446;
        public static final int spacing_sm = 2131100444;
        public static final int spacing_md = 2131100443;
        public static final int spacing_lg = 2131100442;
        public static final int spacing_xl = 2131100445;
        public static final int text_small = 2131100451;
        public static final int text_body = 2131100447;
        public static final int text_h3 = 2131100450;
        public static final int text_h2 = 2131100449;
        public static final int text_h1 = 2131100448;
        public static final int card_poster_w = 2131099732;
        public static final int card_poster_h = 2131099731;
        public static final int ep_size = 2131099797;
        public static final int detail_poster_w = 2131099794;
        public static final int detail_poster_h = 2131099793;
    }
    public static final class color {
        private color() {}
        public static final int bg_dark = 2131034149;
        public static final int bg_card = 2131034148;
        public static final int accent = 2131034137;
        public static final int accent_bright = 2131034138;
        public static final int text_primary = 2131034889;
        public static final int text_secondary = 2131034890;
        public static final int divider = 2131034205;
        public static final int badge_bg = 2131034147;
        public static final int progress_bg = 2131034874;
        public static final int progress_buffered = 2131034875;
        public static final int progress_played = 2131034876;
        public static final int focus_border = 2131034208;
        public static final int bg_panel = 2131034150;
    }
    public static final class style {
        private style() {}
        public static final int Theme_WGMobile = 2131755633;
        public static final int Theme_WGMobile_Fullscreen = 2131755634;
    }
    public static final class xml {
        private xml() {}
        public static final int network_security_config = 2131886080;
    }
}
