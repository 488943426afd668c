package com.beldevo.farmest;

/**
 * Wrapper class for all of the local resources.
 */
public final class R {

    private R() {
    }

    /**
     * Class containing the drawable resources.
     */
    public static final class drawable {
        private drawable() {
        }

        public static int unity_static_splash = 0x7f0802a1;
    }

    /**
     * Class containing the launcher icons.
     */
    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 0x7f100000;

        public static int app_icon_round = 0x7f100001;
    }

    /**
     * Class containing the string values.
     */
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f130031;

        public static int default_web_client_id = 0x7f130085;

        public static int firebase_database_url = 0x7f1300d9;

        public static int game_view_content_description = 0x7f1300da;

        public static int gcm_defaultSenderId = 0x7f1300db;

        public static int google_api_key = 0x7f1300dc;

        public static int google_app_id = 0x7f1300dd;

        public static int google_crash_reporting_api_key = 0x7f1300de;

        public static int google_storage_bucket = 0x7f1300df;

        public static int project_id = 0x7f1301a3;
    }

    /**
     * Class containing the XML files.
     */
    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f160006;
    }
}
