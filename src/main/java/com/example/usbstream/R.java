package com.example.usbstream;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ind_ir=0x7f020000;
    }
    public static final class id {
        public static final int latency=0x7f080003;
        public static final int menu_settings=0x7f080004;
        public static final int recordButton=0x7f080000;
        public static final int sync=0x7f080002;
        public static final int vPreview=0x7f080001;
    }
    public static final class layout {
        public static final int main=0x7f040000;
    }
    public static final class menu {
        public static final int setting=0x7f070000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int latencyField=0x7f060001;
        public static final int latencyValue=0x7f060002;
        public static final int logInfo=0x7f060003;
        public static final int setting_title=0x7f060004;
        public static final int syncField=0x7f060005;
        public static final int syncValue=0x7f060006;
        public static final int sync_field=0x7f060007;
    }
    public static final class xml {
        public static final int device_filter=0x7f050000;
        public static final int settings=0x7f050001;
    }
}
