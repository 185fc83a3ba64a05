package com.evtevex.trainer;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 2131034141;
        public static int primary = 2131034831;
        public static int primary_dark = 2131034832;
        public static int white = 2131034855;

        private color() {}
    }

    public static final class drawable {
        public static int app_logo = 2131165303;
        public static int bg_welcome_gradient = 2131165306;
        public static int glow_gold = 2131165320;
        public static int headlight_beam = 2131165321;
        public static int ic_car = 2131165323;
        public static int road_dash = 2131165406;

        private drawable() {}
    }

    public static final class id {
        public static int bottomInfo = 2131230807;
        public static int carImage = 2131230811;
        public static int featurePills = 2131230881;
        public static int goldDivider = 2131230899;
        public static int goldGlow = 2131230900;
        public static int headlightBeam = 2131230907;
        public static int logoCard = 2131230936;
        public static int particle1 = 2131231020;
        public static int particle2 = 2131231021;
        public static int particle3 = 2131231022;
        public static int particle4 = 2131231023;
        public static int particle5 = 2131231024;
        public static int progressBar = 2131231034;
        public static int roadDashes = 2131231045;
        public static int roadSurface = 2131231046;
        public static int splashOverlay = 2131231099;
        public static int swipeRefresh = 2131231119;
        public static int webview = 2131231178;
        public static int welcomeSubtitle = 2131231179;
        public static int welcomeTagline = 2131231180;
        public static int welcomeTitle = 2131231181;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int activity_welcome = 2131427358;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_EvteVexTrainer = 2131755624;
        public static int Theme_EvteVexTrainer_Splash = 2131755625;
        public static int Theme_EvteVexTrainer_Welcome = 2131755626;

        private style() {}
    }
}
