package com.welrovan.smart.android.news;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 2131099736;
        public static int colorPrimaryDark = 2131099737;
        public static int color_bg_white = 2131099739;
        public static int feed_header_text = 2131099783;
        public static int holder_user_news_date = 2131099814;
        public static int holder_user_news_publisher = 2131099815;
        public static int holder_user_news_title = 2131099816;
        public static int material_blue_500 = 2131099848;
        public static int ss = 2131099979;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fab_elevation_lollipop = 2131165400;
        public static int fab_press_translation_z = 2131165402;
        public static int fab_shadow_size = 2131165403;
        public static int fab_size_mini = 2131165404;
        public static int fab_size_normal = 2131165405;
        public static int holder_news_card_image = 2131165468;
        public static int holder_news_margin_content = 2131165469;
        public static int holder_news_margin_horizontal = 2131165470;
        public static int holder_news_margin_top_first = 2131165471;
        public static int holder_news_padding_content = 2131165472;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int fab_press_elevation = 2131231143;
        public static int ic_fab_bg_shadow = 2131231229;
        public static int ic_fab_bg_shadow_mini = 2131231230;
        public static int ic_mt_arrow = 2131231254;
        public static int ic_mt_game = 2131231255;
        public static int ic_mt_news = 2131231256;
        public static int ic_mt_search = 2131231257;
        public static int ic_mt_setting = 2131231258;
        public static int ic_mt_trending = 2131231259;
        public static int ic_view_as_list = 2131231368;
        public static int layer_progress = 2131231409;
        public static int rounded_news_first = 2131231489;
        public static int rounded_news_other = 2131231490;
        public static int rounded_search_bg = 2131231491;
        public static int rounded_trending_bg = 2131231492;
    }

    public static final class id {
        private id() {
        }

        public static int btn_open_settings = 2131296474;
        public static int btn_reload = 2131296480;
        public static int container = 2131296569;
        public static int dateTextView = 2131296591;
        public static int descTextView = 2131296603;
        public static int fab_gamezop_banner = 2131296690;
        public static int fab_to_game = 2131296691;
        public static int flow_tag_layout = 2131296705;
        public static int frame_in_taboola = 2131296721;
        public static int header_feed = 2131296739;
        public static int mt_searchbar = 2131297069;
        public static int newsImageView = 2131297084;
        public static int promotedTextView = 2131297188;
        public static int publisherTextView = 2131297189;
        public static int recyclerView = 2131297203;
        public static int recycler_news = 2131297207;
        public static int scroll_news = 2131297237;
        public static int taboola_view = 2131297356;
        public static int titleTextView = 2131297401;
        public static int trending = 2131297412;
    }

    public static final class layout {
        private layout() {
        }

        public static int feed_taboola_item = 2131492994;
        public static int holder_content_empty = 2131493026;
        public static int holder_content_header = 2131493027;
        public static int holder_content_loading = 2131493028;
        public static int holder_content_loading_more = 2131493029;
        public static int holder_content_news = 2131493030;
        public static int holder_content_news_ct = 2131493031;
        public static int holder_content_news_first = 2131493032;
        public static int holder_content_news_first_ct = 2131493033;
        public static int holder_content_taboola = 2131493034;
        public static int include_layout_news = 2131493043;
        public static int include_layout_trending = 2131493045;
        public static int layout_news = 2131493073;
        public static int layout_news_list = 2131493074;
        public static int layout_news_no_web = 2131493075;
    }
}
