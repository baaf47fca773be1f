package com.example.tmld_bjjf;

public final class R {
    private R() {
        //restrict manual instantiating
    }

    public static final class color {
        private color() {
            //restricted
        }

        public static final int black = 2131034145;
        public static final int purple_200 = 2131034305;
        public static final int purple_500 = 2131034306;
        public static final int purple_700 = 2131034307;
        public static final int teal_200 = 2131034321;
        public static final int teal_700 = 2131034322;
        public static final int white = 2131034327;

    }

    public static final class drawable {
        private drawable() {
            //restricted
        }

        public static final int ic_launcher = 2131165294;
        public static final int ic_launcher_background = 2131165295;
        public static final int ic_launcher_foreground = 2131165296;
    }

    public static final class id {
        private id() {
            //restricted
        }

        public static final int webiew = 2131231156;
    }

    public static final class layout {
        private layout() {
            //restricted
        }

        public static final int activity_main = 2131427356;
    }

    @SuppressWarnings("WeakerAccess")
    public static final class string {
        private string() {
            //restricted
        }

        public static final int appId = 2131623963;
        public static final int appKey = 2131623964;
        public static final int app_name = 2131623965;
        public static final int secret = 2131624042;
    }

    public static final class style {
        private style() {
            //restricted
        }

        public static final int Theme_Tmld_bjjf = 2131689939;
    }

    public static final class mipmap {
        private mipmap() {
            //restricted
        }

        public static final int ic_launcher = 2131492869;
        public static final int ic_launcher_round = 2131492870;
    }
}
