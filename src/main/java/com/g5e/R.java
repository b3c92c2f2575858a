package com.g5e;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int logo=0x7f020051;
    };
    public static final class id {
        public static final int appIcon=0x7f040049;
        public static final int description=0x7f04004f;
        public static final int notificationLayout=0x7f040048;
        public static final int progress_bar=0x7f04004e;
        public static final int progress_bar_frame=0x7f04004d;
        public static final int progress_text=0x7f04004a;
        public static final int time_remaining=0x7f04004c;
        public static final int title=0x7f04004b;
    };
    public static final class layout {
        public static final int status_bar_ongoing_event_progress_bar=0x7f030010;
    };
    public static final class string {
        public static final int notification_download_complete=0x7f07001d;
        public static final int notification_download_failed=0x7f07001e;
        public static final int notification_time_remaining=0x7f07001f;
        public static final int state_completed=0x7f070025;
        public static final int state_connecting=0x7f070023;
        public static final int state_downloading=0x7f070024;
        public static final int state_failed=0x7f070031;
        public static final int state_failed_cancelled=0x7f070030;
        public static final int state_failed_fetching_url=0x7f07002e;
        public static final int state_failed_sdcard_full=0x7f07002f;
        public static final int state_failed_unlicensed=0x7f07002d;
        public static final int state_fetching_url=0x7f070022;
        public static final int state_idle=0x7f070021;
        public static final int state_paused_by_request=0x7f070028;
        public static final int state_paused_network_setup_failure=0x7f070027;
        public static final int state_paused_network_unavailable=0x7f070026;
        public static final int state_paused_roaming=0x7f07002b;
        public static final int state_paused_sdcard_unavailable=0x7f07002c;
        public static final int state_paused_wifi_disabled=0x7f07002a;
        public static final int state_paused_wifi_unavailable=0x7f070029;
        public static final int state_unknown=0x7f070020;
        public static final int text_button_cancel=0x7f070038;
        public static final int text_button_no=0x7f070037;
        public static final int text_button_resume_cellular=0x7f070033;
        public static final int text_button_wifi_settings=0x7f070034;
        public static final int text_button_yes=0x7f070036;
        public static final int text_close=0x7f070035;
        public static final int text_paused_cellular=0x7f070032;
    };
    public static final class style {
        public static final int ButtonBackground=0x7f080006;
        public static final int NotificationText=0x7f080003;
        public static final int NotificationTextSecondary=0x7f080007;
        public static final int NotificationTextShadow=0x7f080004;
        public static final int NotificationTitle=0x7f080005;
    };
};
