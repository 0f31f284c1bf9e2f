package com.jalnerex.androidcoresdk;

public final class R {
    public R() {
    }

    public static final class style {
        public static final int AppCompatAlertDialogStyle = 2131427389;

        public style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131296401;
        public static final int endpoint = 2131296414;
        public static final int freshchatappid = 2131296493;
        public static final int freshchatappkey = 2131296494;

        public string() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;

        public mipmap() {
        }
    }

    public static final class layout {
        public static final int custom_notification = 2130968614;
        public static final int custom_notification_expanded = 2130968615;

        public layout() {
        }
    }

    public static final class id {
        public static final int notification_expanded_background = 2131755271;
        public static final int notification_expanded_icon = 2131755272;
        public static final int notification_expanded_subtitle = 2131755275;
        public static final int notification_expanded_title = 2131755274;
        public static final int notification_title = 2131755270;
        public static final int textcontainer = 2131755273;

        public id() {
        }
    }

    public static final class drawable {
        public static final int app_icon = 2130837587;
        public static final int gradient = 2130837722;
        public static final int notif_go = 2130837933;

        public drawable() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131623978;
        public static final int colorPrimary = 2131623979;
        public static final int colorPrimaryDark = 2131623980;

        public color() {
        }
    }
}
