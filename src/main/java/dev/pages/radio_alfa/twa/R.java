package dev.pages.radio_alfa.twa;

/**
 * Ids de recursos do módulo.
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165285;
        public static int ic_launcher_background = 2131165284;
        public static int alfa_art = 2131165264;
        public static int splash = 2131165376;
        public static int ic_alfa_play = 2131165276;
        public static int ic_alfa_pausar = 2131165275;
        public static int ic_azulejo_alfa = 2131165277;
        public static int stat_alfa = 2131165377;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558479;
        public static int package_name = 2131558476;
        public static int custom_url_scheme = 2131558441;
        public static int aviso_tocar = 2131558430;
        public static int aviso_pausar = 2131558429;
        public static int azulejo_tocar = 2131558433;
        public static int azulejo_pausar = 2131558432;
        public static int azulejo_nome = 2131558431;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    /** Cor do fundo do ícone adaptativo (ic_launcher). */
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034168;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }
}
