package com.lanrelix.cameraPlus;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int mo_cameraplus_camera_activity_layout = 2131361828;

        private layout() {
        }
    }

    public static final class id {
        public static final int buttonsLayout = 2131230909;
        public static final int capture_button = 2131230912;
        public static final int chronometer = 2131230919;
        public static final int closeButton = 2131230924;
        public static final int preview_view = 2131231091;
        public static final int record_button = 2131231096;
        public static final int redDot = 2131231097;
        public static final int redDotLinearLayout = 2131231098;

        private id() {
        }
    }

    public static final class drawable {
        public static final int mo_cameraplus_circle_button_background = 2131165378;
        public static final int mo_cameraplus_dot_icon = 2131165379;
        public static final int mo_cameraplus_red_block = 2131165380;

        private drawable() {
        }
    }
}
