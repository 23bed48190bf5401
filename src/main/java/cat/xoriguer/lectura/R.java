package cat.xoriguer.lectura;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;
        public static int lectura_fons = 2130837509;
    }

    public static final class drawable {
        private drawable() {}

        public static int splash_icona = 2130968595;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_round = 2131230723;
    }

    public static final class style {
        private style() {}

        public static int LecturaTema = 2131361796;
    }
}
