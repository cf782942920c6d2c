package com.brarobex.android.video;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int fullscreen_button=0x7f02003b;
        public static final int ic_launcher=0x7f02003c;
    }
    public static final class layout {
        public static final int main=0x7f04001b;
    }
    public static final class string {
        public static final int app_name=0x7f060012;
        public static final int hello=0x7f060014;
    }
    public static final class id {
        public static final int bufferedVideoView1 = 0x7f0c0054;

    }
}
