package com.galsara.apps.abyss;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int button=0x7f020001;
        public static final int button_focused=0x7f020002;
        public static final int button_normal=0x7f020003;
        public static final int button_pressed=0x7f020004;
        public static final int forward=0x7f020005;
        public static final int header=0x7f020006;
        public static final int ic_menu_agenda=0x7f020007;
        public static final int ic_menu_back=0x7f020008;
        public static final int ic_menu_download=0x7f020009;
        public static final int ic_menu_forward=0x7f02000a;
        public static final int ic_menu_start_conversation=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int list_divider=0x7f02000d;
    }
    public static final class id {
        public static final int btn_cancel=0x7f060005;
        public static final int btn_next=0x7f060007;
        public static final int btn_ok=0x7f060004;
        public static final int btn_prev=0x7f060006;
        public static final int cb_stop_on_dup=0x7f060001;
        public static final int enabledisable=0x7f060012;
        public static final int et_pages_count=0x7f060000;
        public static final int lay_headers=0x7f060008;
        public static final int pb_progress=0x7f060003;
        public static final int switchsource=0x7f060013;
        public static final int to_first=0x7f06000f;
        public static final int to_last=0x7f060010;
        public static final int tv_id=0x7f06000c;
        public static final int tv_next=0x7f06000b;
        public static final int tv_pages=0x7f06000a;
        public static final int tv_posted=0x7f06000d;
        public static final int tv_progress=0x7f060002;
        public static final int tv_quote=0x7f06000e;
        public static final int tv_title=0x7f060009;
        public static final int update=0x7f060011;
    }
    public static final class layout {
        public static final int ac_download=0x7f030000;
        public static final int main=0x7f030001;
        public static final int next_page=0x7f030002;
        public static final int quote=0x7f030003;
    }
    public static final class menu {
        public static final int menu_quotesactivity=0x7f050000;
    }
    public static final class string {
        public static final int added_to_favs=0x7f040019;
        public static final int app_name=0x7f040000;
        public static final int cancel=0x7f04000c;
        public static final int download_finished=0x7f04000f;
        public static final int download_pages=0x7f040008;
        public static final int download_progress=0x7f04000a;
        public static final int download_progress_data=0x7f04000e;
        public static final int enabledisable=0x7f040017;
        public static final int favs_qs_abyssbest=0x7f040014;
        public static final int favs_qs_favs=0x7f040015;
        public static final int long_action_copy=0x7f040011;
        public static final int long_action_send=0x7f040012;
        public static final int long_action_tofavs=0x7f040013;
        public static final int next_page=0x7f040001;
        public static final int no_data=0x7f040006;
        public static final int no_market=0x7f040010;
        public static final int no_quotes=0x7f04000d;
        public static final int pages_template=0x7f040002;
        public static final int send_choose=0x7f040016;
        public static final int start=0x7f04000b;
        public static final int start_from=0x7f040007;
        public static final int stop_on_dup=0x7f040009;
        public static final int switchsource=0x7f040018;
        public static final int title_abyssbest=0x7f04001a;
        public static final int title_favs=0x7f04001b;
        public static final int to_first=0x7f040004;
        public static final int to_last=0x7f040005;
        public static final int update=0x7f040003;
    }
}
