package com.velnenor.socialengine.plugins.playmemories;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int application_icon=0x7f020000;
        public static final int plugin_icon=0x7f020001;
        public static final int plugin_large_icon=0x7f020002;
        public static final int plugin_medium_icon=0x7f020003;
    }
    public static final class id {
        public static final int web_view=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int account_type=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int auth_label=0x7f05000a;
        public static final int failed_to_authenticate=0x7f050006;
        public static final int generic_error_toast=0x7f050005;
        public static final int plugin_display_name=0x7f050001;
        public static final int post_login_progress_text=0x7f050008;
        public static final int post_login_progress_title=0x7f050004;
        public static final int pre_login_progress_text=0x7f050007;
        public static final int pre_login_progress_title=0x7f050003;
        public static final int web_flow_progress_header=0x7f050009;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f060000;
    }
    public static final class xml {
        public static final int account_authenticator=0x7f040000;
        public static final int plugin_capabilitites=0x7f040001;
    }
}
