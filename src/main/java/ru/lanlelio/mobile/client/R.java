package ru.lanlelio.mobile.client;

public final class R {
    private R() {}

    public static final class drawable {
        public static int node_modules_reactnativeratings_dist_images_airbnbstar = 0x7f0700e4;
        public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 0x7f0700e5;
        public static int node_modules_reactnativeratings_dist_images_bell = 0x7f0700e6;
        public static int node_modules_reactnativeratings_dist_images_heart = 0x7f0700e7;
        public static int node_modules_reactnativeratings_dist_images_rocket = 0x7f0700e8;
        public static int node_modules_reactnativeratings_dist_images_star = 0x7f0700e9;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0700ea;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0700eb;
        public static int rn_edit_text_material = 0x7f0700fa;
        public static int splash_screen = 0x7f0700fc;
        public static int splash_screen_background = 0x7f0700fd;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090042;
        public static int react_native_inspector_proxy_port = 0x7f090043;

        private integer() {}
    }

    public static final class mipmap {
        public static int splash_screen = 0x7f0d0000;
        public static int splash_screen_foreground = 0x7f0d0001;
        public static int splash_screen_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120001;

        private xml() {}
    }
}
