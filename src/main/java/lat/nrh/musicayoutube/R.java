package lat.nrh.musicayoutube;

public final class R {
    private R() {
    }

    public static final class color {
        public static int blanco = 2131034145;
        public static int fondo = 2131034162;
        public static int rojo = 2131034192;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_down = 2131165277;
        public static int ic_notif = 2131165278;
        public static int splash = 2131165301;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_foreground_full = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    public static final class style {
        public static int Tema = 2131689660;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131820544;
        public static int network_security_config_prueba = 2131820545;

        private xml() {
        }
    }
}
