package com.bradevia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int cb_bg = 2131034155;
        public static int ic_launcher_background = 2131034180;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_cloud = 2131165306;
        public static int splash = 2131165321;
        public static int splash_none = 2131165322;
        public static int widget_avatar = 2131165326;
        public static int widget_bg = 2131165327;
        public static int widget_cloud_excited = 2131165328;
        public static int widget_cloud_idle = 2131165329;
        public static int widget_cloud_sleeping = 2131165330;
        public static int widget_cloud_thinking = 2131165331;
        public static int widget_code_bg = 2131165332;
        public static int widget_dot = 2131165333;
        public static int widget_kin_cloud = 2131165334;
        public static int widget_kin_moon = 2131165335;
        public static int widget_kin_storm = 2131165336;
        public static int widget_kin_sun = 2131165337;

        private drawable() {}
    }

    public static final class id {
        public static int k_root = 2131230829;
        public static int n_face = 2131230839;
        public static int n_face2 = 2131230840;
        public static int n_flip = 2131230841;
        public static int n_phrase = 2131230842;
        public static int n_root = 2131230843;
        public static int n_weather = 2131230844;
        public static int s_empty = 2131230861;
        public static int s_flip = 2131230862;
        public static int t_empty = 2131230893;
        public static int t_pc = 2131230894;
        public static int t_r1 = 2131230895;
        public static int t_r2 = 2131230896;
        public static int t_r3 = 2131230897;
        public static int t_r4 = 2131230898;
        public static int t_root = 2131230899;
        public static int t_s1 = 2131230900;
        public static int t_s2 = 2131230901;
        public static int t_s3 = 2131230902;
        public static int t_s4 = 2131230903;
        public static int t_x1 = 2131230904;
        public static int t_x2 = 2131230905;
        public static int t_x3 = 2131230906;
        public static int t_x4 = 2131230907;
        public static int w_c1 = 2131230942;
        public static int w_c2 = 2131230943;
        public static int w_c3 = 2131230944;
        public static int w_c4 = 2131230945;
        public static int w_headline = 2131230946;
        public static int w_i1 = 2131230947;
        public static int w_i2 = 2131230948;
        public static int w_i3 = 2131230949;
        public static int w_i4 = 2131230950;
        public static int w_item1 = 2131230951;
        public static int w_item2 = 2131230952;
        public static int w_item3 = 2131230953;
        public static int w_l1 = 2131230954;
        public static int w_l2 = 2131230955;
        public static int w_l3 = 2131230956;
        public static int w_l4 = 2131230957;
        public static int w_n1 = 2131230958;
        public static int w_n2 = 2131230959;
        public static int w_n3 = 2131230960;
        public static int w_n4 = 2131230961;
        public static int w_root = 2131230962;
        public static int w_time = 2131230963;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_agents = 2131427374;
        public static int widget_cloud = 2131427375;
        public static int widget_code = 2131427376;
        public static int widget_stack = 2131427377;
        public static int widget_summary = 2131427378;
        public static int widget_tasks = 2131427379;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_amarillo = 2131492865;
        public static int ic_launcher_azul = 2131492866;
        public static int ic_launcher_blanco = 2131492867;
        public static int ic_launcher_cielo = 2131492868;
        public static int ic_launcher_coral = 2131492869;
        public static int ic_launcher_fg_moon = 2131492870;
        public static int ic_launcher_fg_star = 2131492871;
        public static int ic_launcher_fg_storm = 2131492872;
        public static int ic_launcher_fg_sun = 2131492873;
        public static int ic_launcher_foreground = 2131492874;
        public static int ic_launcher_monochrome = 2131492875;
        public static int ic_launcher_moon_amarillo = 2131492876;
        public static int ic_launcher_moon_azul = 2131492877;
        public static int ic_launcher_moon_blanco = 2131492878;
        public static int ic_launcher_moon_cielo = 2131492879;
        public static int ic_launcher_moon_coral = 2131492880;
        public static int ic_launcher_moon_morado = 2131492881;
        public static int ic_launcher_moon_naranja = 2131492882;
        public static int ic_launcher_moon_negro = 2131492883;
        public static int ic_launcher_moon_rojo = 2131492884;
        public static int ic_launcher_moon_rosa = 2131492885;
        public static int ic_launcher_moon_turquesa = 2131492886;
        public static int ic_launcher_moon_verde = 2131492887;
        public static int ic_launcher_morado = 2131492888;
        public static int ic_launcher_naranja = 2131492889;
        public static int ic_launcher_rojo = 2131492890;
        public static int ic_launcher_rosa = 2131492891;
        public static int ic_launcher_round = 2131492892;
        public static int ic_launcher_star_amarillo = 2131492893;
        public static int ic_launcher_star_azul = 2131492894;
        public static int ic_launcher_star_blanco = 2131492895;
        public static int ic_launcher_star_cielo = 2131492896;
        public static int ic_launcher_star_coral = 2131492897;
        public static int ic_launcher_star_morado = 2131492898;
        public static int ic_launcher_star_naranja = 2131492899;
        public static int ic_launcher_star_negro = 2131492900;
        public static int ic_launcher_star_rojo = 2131492901;
        public static int ic_launcher_star_rosa = 2131492902;
        public static int ic_launcher_star_turquesa = 2131492903;
        public static int ic_launcher_star_verde = 2131492904;
        public static int ic_launcher_storm_amarillo = 2131492905;
        public static int ic_launcher_storm_azul = 2131492906;
        public static int ic_launcher_storm_blanco = 2131492907;
        public static int ic_launcher_storm_cielo = 2131492908;
        public static int ic_launcher_storm_coral = 2131492909;
        public static int ic_launcher_storm_morado = 2131492910;
        public static int ic_launcher_storm_naranja = 2131492911;
        public static int ic_launcher_storm_negro = 2131492912;
        public static int ic_launcher_storm_rojo = 2131492913;
        public static int ic_launcher_storm_rosa = 2131492914;
        public static int ic_launcher_storm_turquesa = 2131492915;
        public static int ic_launcher_storm_verde = 2131492916;
        public static int ic_launcher_sun_amarillo = 2131492917;
        public static int ic_launcher_sun_azul = 2131492918;
        public static int ic_launcher_sun_blanco = 2131492919;
        public static int ic_launcher_sun_cielo = 2131492920;
        public static int ic_launcher_sun_coral = 2131492921;
        public static int ic_launcher_sun_morado = 2131492922;
        public static int ic_launcher_sun_naranja = 2131492923;
        public static int ic_launcher_sun_negro = 2131492924;
        public static int ic_launcher_sun_rojo = 2131492925;
        public static int ic_launcher_sun_rosa = 2131492926;
        public static int ic_launcher_sun_turquesa = 2131492927;
        public static int ic_launcher_sun_verde = 2131492928;
        public static int ic_launcher_turquesa = 2131492929;
        public static int ic_launcher_verde = 2131492930;
        public static int icon_bg_amarillo = 2131492931;
        public static int icon_bg_azul = 2131492932;
        public static int icon_bg_blanco = 2131492933;
        public static int icon_bg_cielo = 2131492934;
        public static int icon_bg_coral = 2131492935;
        public static int icon_bg_morado = 2131492936;
        public static int icon_bg_naranja = 2131492937;
        public static int icon_bg_negro = 2131492938;
        public static int icon_bg_rojo = 2131492939;
        public static int icon_bg_rosa = 2131492940;
        public static int icon_bg_turquesa = 2131492941;
        public static int icon_bg_verde = 2131492942;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int custom_url_scheme = 2131623992;
        public static int package_name = 2131623995;
        public static int title_activity_main = 2131623998;
        public static int widget_agents_desc = 2131623999;
        public static int widget_cloud_desc = 2131624000;
        public static int widget_code_desc = 2131624001;
        public static int widget_stack_desc = 2131624002;
        public static int widget_summary_desc = 2131624003;
        public static int widget_tasks_desc = 2131624004;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_Assist = 2131689478;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;
        public static int WidgetItem = 2131689839;
        public static int WidgetTaskRow = 2131689840;
        public static int WidgetTaskState = 2131689841;
        public static int WidgetTaskText = 2131689842;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
        public static int widget_agents_info = 2131820547;
        public static int widget_cloud_info = 2131820548;
        public static int widget_code_info = 2131820549;
        public static int widget_stack_info = 2131820550;
        public static int widget_summary_info = 2131820551;
        public static int widget_tasks_info = 2131820552;

        private xml() {}
    }
}
