package com.torteren.datacenter.service;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837638;
        public static final int share = 2130837695;
    }

    public static final class id {
        public static final int btn_login = 2131362150;
        public static final int dialog_content = 2131362112;
        public static final int et_password = 2131362149;
        public static final int et_userid = 2131362148;
        public static final int gridview = 2131362006;
        public static final int gridview_btn = 2131362053;
    }

    public static final class layout {
        public static final int activity_main = 2130903058;
        public static final int gridview_item = 2130903092;
        public static final int param_item = 2130903113;
        public static final int testconnect = 2130903124;
    }

    public static final class string {
        public static final int app_name = 2131099737;
        public static final int hello = 2131099736;
    }
}
