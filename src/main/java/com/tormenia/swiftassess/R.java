package com.tormenia.swiftassess;

/**
 * Resource IDs of the application.
 */
public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static int activity_name = 2131689501;
        public static int app_name = 2131689504;
        public static int app_update_install = 2131689505;
        public static int app_update_ready = 2131689506;
        public static int launcher_name = 2131689539;

        public static int accessibility_service_description = 2131689499;
        public static int accessibility_service_label = 2131689500;

    }

    public static final class color {
        private color() { }
        public static int cdv_splashscreen_background = 2131034159;
    }
    public static final class style {
        private style() { }
        public static int Theme_App_SplashScreen = 2131755662;
    }
    public static final class drawable {
        private drawable() { }
        public static int ic_action_next_item = 2131165320;
        public static int ic_action_previous_item = 2131165321;
        public static int ic_action_remove = 2131165322;
        public static int ic_cdv_splashscreen = 2131165330;

    }
    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131558400;

    }
    public static final class xml {
        private xml() { }
        public static int accessibility_service_config = 2131886080; //0x7f120000
        public static int cdv_core_file_provider_paths = 2131886081; //0x7f120001
        public static int config = 2131886082; //0x7f120002
        public static int device_admin = 2131886083; //0x7f120003
    }

}
