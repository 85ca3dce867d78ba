package store.cloudiva.android;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int btnToggleSync    = 0x7f080066;
        public static int btnViewFolders   = 0x7f080067;
        public static int errorDemoBtn     = 0x7f0800bb;
        public static int errorRetryBtn    = 0x7f0800bc;
        public static int errorScreen      = 0x7f0800bd;
        public static int errorSubtext     = 0x7f0800be;
        public static int errorTitle       = 0x7f0800bf;
        public static int progressBar      = 0x7f080177;
        public static int syncBanner       = 0x7f0801c7;
        public static int syncBannerText   = 0x7f0801c8;
        public static int syncIndicatorDot = 0x7f0801c9;
        public static int topAppBar        = 0x7f0801ee;
        public static int webView          = 0x7f08020b;
        public static int glowRing         = 0x7f0800d7;
        public static int logoContainer    = 0x7f080104;
        public static int splashAiTag      = 0x7f0801ad;
        public static int splashBrandName  = 0x7f0801ae;
        public static int splashDotStore   = 0x7f0801af;
        public static int splashIcon       = 0x7f0801b0;
        public static int splashLoadingText = 0x7f0801b1;
    }

    public static final class color {
        private color() {}
        public static int cyan_accent    = 0x7f050030;
        public static int purple_primary = 0x7f0502f9;
        public static int status_green   = 0x7f050301;
        public static int status_amber   = 0x7f050300;
        public static int surface_dark   = 0x7f050302;
        public static int bg_dark        = 0x7f050021;
        public static int text_secondary = 0x7f05030a;
        public static int text_primary   = 0x7f050309;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_cyber      = 0x7f070079;
        public static int bg_card_dark      = 0x7f07007a;
        public static int ic_folder_sync    = 0x7f070095;
        public static int ic_cloud_upload   = 0x7f070094;
        public static int ic_check_circle   = 0x7f070091;
        public static int dot_green         = 0x7f070089;
        public static int dot_amber         = 0x7f070088;
        public static int splash_glow_ring  = 0x7f0700e8;
        public static int splash_loading_bar= 0x7f0700e9;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name                      = 0x7f0f001c;
        public static int sync_channel_name             = 0x7f0f00f1;
        public static int sync_channel_desc             = 0x7f0f00f0;
        public static int syncing_notification_title    = 0x7f0f00f3;
        public static int sync_complete_notification_title = 0x7f0f00f2;
    }

    public static final class style {
        private style() {}
        public static int Theme_Cloudiva = 0x7f100226;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules            = 0x7f120000;
        public static int data_extraction_rules   = 0x7f120001;
        public static int network_security_config = 0x7f120002;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main  = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
        public static int layout_error_screen = 0x7f0b0030;
    }
}
