package com.example.client;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
        public static int activity_video_player = 2131558429;
        public static int view_standby = 2131558526;
    }

    public static final class id {
        private id() {}
        public static int mainLayout = 2131362101;
        public static int alertMessage = 2131361864;
        public static int macValue = 2131362100;
        
        public static int countdownText = 2131361928;
        public static int statusText = 2131362295;
        public static int resolutionText = 2131362228;

        public static int deviceText = 2131361948;
        public static int osText = 2131362200;
        public static int cpuText = 2131361930;
        public static int ramText = 2131362224;
        public static int diskText = 2131361957;
        public static int ipText = 2131362083;
        public static int internetText = 2131362080;
        public static int appStartText = 2131361875;

        public static int videoView = 2131362356;
        public static int player_container = 2131362216;
        public static int imageContainer = 2131362073;
        public static int multiZoneContainer = 2131362162;
        public static int imageView = 2131362075;
        public static int webView = 2131362366;
        public static int imageScrollView = 2131362074;
        public static int standbyView = 2131362288;
        public static int standbyText = 2131362287;
        public static int appName = 2131361874;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230938;
        public static int ic_launcher_foreground = 2131230939;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {}
        public static int Theme_Client = 2131886663;
        public static int Base_Theme_Client = 2131886169;
        public static int hwStyle = 2131887235;
    }

    public static final class color {
        private color() {}
        public static int white = 2131100426;
        public static int black = 2131099681;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int device_admin_policies = 2132017154;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689474;
        public static int ic_launcher_foreground = 2131689473;
    }
}
