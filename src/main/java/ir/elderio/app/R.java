package ir.elderio.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int today_widget_label = 2131558452;
        public static int today_widget_description = 2131558451;
        public static int week_widget_label = 2131558454;
        public static int week_widget_description = 2131558453;
        public static int month_widget_label = 2131558443;
        public static int month_widget_description = 2131558442;
        public static int tasks_widget_label = 2131558449;
        public static int tasks_widget_description = 2131558448;
        public static int widget_tasks_none = 2131558468;
        public static int widget_tasks_empty = 2131558464;
        public static int widget_tasks_count = 2131558463;
        public static int widget_tasks_all_done = 2131558462;
        public static int widget_tasks_left = 2131558466;
        public static int widget_tasks_of = 2131558469;
        public static int widget_tasks_label = 2131558465;
        public static int widget_tasks_tick = 2131558470;
        public static int widget_tasks_untick = 2131558472;
        public static int widget_tasks_ticked = 2131558471;
        public static int widget_tasks_more = 2131558467;
        public static int widget_day_after = 2131558456;
        public static int widget_days_ahead = 2131558457;
        public static int widget_back_to_today = 2131558455;
        public static int widget_month_back = 2131558459;
        public static int widget_month_next = 2131558460;
        public static int widget_today = 2131558473;
        public static int widget_tomorrow = 2131558474;
        public static int widget_empty = 2131558458;
        public static int widget_provisional = 2131558461;
        public static int compose_widget_label = 2131558439;
        public static int compose_widget_description = 2131558438;
        public static int compose_widget_text = 2131558440;
        public static int compose_shortcut_short = 2131558437;
        public static int compose_shortcut_long = 2131558436;
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558441;
        public static int package_name = 2131558445;
        public static int title_activity_main = 2131558450;
    }

    public static final class layout {
        private layout() {}

        public static int widget_today = 2131427384;
        public static int widget_week = 2131427385;
        public static int widget_cell = 2131427374;
        public static int widget_empty = 2131427375;
        public static int widget_head_pink = 2131427379;
        public static int widget_head_green = 2131427377;
        public static int widget_head_orange = 2131427378;
        public static int widget_head_blue = 2131427376;
        public static int widget_month = 2131427380;
        public static int widget_month_row = 2131427381;
        public static int widget_tasks = 2131427382;
        public static int widget_tasks_row = 2131427383;
        public static int compose_widget = 2131427358;
        public static int activity_main = 2131427356;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755010;
        public static int today_widget_info = 2131755015;
        public static int week_widget_info = 2131755016;
        public static int month_widget_info = 2131755012;
        public static int tasks_widget_info = 2131755014;
        public static int compose_widget_info = 2131755008;
        public static int shortcuts = 2131755013;
        public static int config = 2131755009;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_elderio = 2131165285;
        public static int widget_background = 2131165305;
        public static int widget_page_back = 2131165314;
        public static int widget_page_next = 2131165315;
        public static int widget_provisional_pink = 2131165320;
        public static int widget_provisional_green = 2131165318;
        public static int widget_provisional_orange = 2131165319;
        public static int widget_provisional_blue = 2131165317;
        public static int widget_weekend_pink = 2131165337;
        public static int widget_weekend_green = 2131165335;
        public static int widget_weekend_orange = 2131165336;
        public static int widget_weekend_blue = 2131165334;
        public static int widget_weekend_provisional_pink = 2131165341;
        public static int widget_weekend_provisional_green = 2131165339;
        public static int widget_weekend_provisional_orange = 2131165340;
        public static int widget_weekend_provisional_blue = 2131165338;
        public static int widget_dot_certain_pink = 2131165309;
        public static int widget_dot_certain_green = 2131165307;
        public static int widget_dot_certain_orange = 2131165308;
        public static int widget_dot_certain_blue = 2131165306;
        public static int widget_dot_provisional_pink = 2131165313;
        public static int widget_dot_provisional_green = 2131165311;
        public static int widget_dot_provisional_orange = 2131165312;
        public static int widget_dot_provisional_blue = 2131165310;
        public static int widget_today_box_pink = 2131165329;
        public static int widget_today_box_green = 2131165327;
        public static int widget_today_box_orange = 2131165328;
        public static int widget_today_box_blue = 2131165326;
        public static int widget_today_square_pink = 2131165333;
        public static int widget_today_square_green = 2131165331;
        public static int widget_today_square_orange = 2131165332;
        public static int widget_today_square_blue = 2131165330;
        public static int widget_task_box = 2131165321;
        public static int widget_task_done_pink = 2131165325;
        public static int widget_task_done_green = 2131165323;
        public static int widget_task_done_orange = 2131165324;
        public static int widget_task_done_blue = 2131165322;
        public static int compose_widget_background = 2131165274;
        public static int ic_compose_shortcut = 2131165282;
        public static int ic_compose = 2131165281;
        public static int ic_launcher_background = 2131165283;
        public static int ic_launcher_foreground = 2131165284;
        public static int splash = 2131165301;
        public static int widget_pill = 2131165316;
    }

    public static final class id {
        private id() {}

        public static int today_day = 2131230926;
        public static int today_month = 2131230931;
        public static int today_dot = 2131230927;
        public static int today_holiday = 2131230928;
        public static int today_weekday = 2131230933;
        public static int today_holiday_name = 2131230929;
        public static int today_holiday_when = 2131230930;
        public static int week_heads = 2131230947;
        public static int week_row = 2131230949;
        public static int head_text = 2131230821;
        public static int row = 2131230862;
        public static int cell = 2131230787;
        public static int cell_num = 2131230789;
        public static int cell_dot = 2131230788;
        public static int month_grid = 2131230839;
        public static int month_root = 2131230842;
        public static int month_back = 2131230838;
        public static int month_next = 2131230841;
        public static int month_title = 2131230843;
        public static int month_today = 2131230844;
        public static int month_heads = 2131230840;
        public static int tasks_root = 2131230914;
        public static int tasks_count = 2131230912;
        public static int tasks_title = 2131230916;
        public static int tasks_sub = 2131230915;
        public static int tasks_list = 2131230913;
        public static int task_row = 2131230910;
        public static int task_box = 2131230909;
        public static int task_text = 2131230911;
        public static int task_at = 2131230908;
        public static int empty_root = 2131230810;
        public static int empty_text = 2131230811;
        public static int compose_widget_root = 2131230799;
        public static int today_root = 2131230932;
        public static int week_root = 2131230948;
    }

    public static final class color {
        private color() {}

        public static int widget_ink = 2131034216;
        public static int widget_ink_2 = 2131034217;
        public static int widget_ink_3 = 2131034218;
        public static int widget_ink_meta = 2131034219;
        public static int widget_surface = 2131034221;
        public static int widget_line = 2131034220;
        public static int widget_accent_pink = 2131034215;
        public static int widget_accent_green = 2131034209;
        public static int widget_accent_orange = 2131034214;
        public static int widget_accent_blue = 2131034208;
        public static int widget_accent_ink_pink = 2131034213;
        public static int widget_accent_ink_green = 2131034211;
        public static int widget_accent_ink_orange = 2131034212;
        public static int widget_accent_ink_blue = 2131034210;
        public static int widget_weekend_pink = 2131034225;
        public static int widget_weekend_green = 2131034223;
        public static int widget_weekend_orange = 2131034224;
        public static int widget_weekend_blue = 2131034222;
        public static int compose_widget_surface = 2131034159;
        public static int compose_widget_ink = 2131034158;
        public static int ic_launcher_background = 2131034170;
        public static int splash_surface = 2131034199;
    }

    public static final class dimen {
        private dimen() {}

        public static int compose_widget_radius = 2131099736;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }
}
