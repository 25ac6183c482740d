package com.pelbedor.app;

public final class R {

    public static final class drawable {
        public static int launch_background = 2131099654;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class string {
        public static int guard_app_blocked = 2131427336;
        public static int guard_description = 2131427337;
        public static int guard_label = 2131427338;
        public static int guard_screen_blocked = 2131427339;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131492864;
        public static int NormalTheme = 2131492865;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131623936;
        public static int device_admin = 2131623937;
        public static int guard_service = 2131623938;

        private xml() {
        }
    }

    private R() {
    }
}
