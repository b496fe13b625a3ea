package com.belnotec.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification = 2131165271;
        public static int splash_logo = 2131165284;

        private drawable() {}
    }

    public static final class id {
        public static int progressBar = 2131230830;
        public static int webview = 2131230896;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {}
    }

    public static final class style {
        public static int AppTheme_Splash = 2131623941;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {}
    }
}
