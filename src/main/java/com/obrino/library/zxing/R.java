package com.obrino.library.zxing;

public final class R {
    public static final class color {
        public static final int contents_text = 0x7f0d0031;
        public static final int encode_view = 0x7f0d0046;
        public static final int possible_result_points = 0x7f0d0066;
        public static final int result_minor_text = 0x7f0d006f;
        public static final int result_points = 0x7f0d0070;
        public static final int result_text = 0x7f0d0071;
        public static final int result_view = 0x7f0d0072;
        public static final int status_text = 0x7f0d0084;
        public static final int viewfinder_laser = 0x7f0d008a;
        public static final int viewfinder_mask = 0x7f0d008b;
    }
    public static final class drawable {
        public static final int btn_back_normal = 0x7f020062;
        public static final int btn_back_press = 0x7f020063;
        public static final int scan_light = 0x7f020097;
        public static final int selector_capture_back = 0x7f020099;
    }
    public static final class id {
	    public static final int decode=0x7f0e0005;
	    public static final int decode_failed=0x7f0e0006;
	    public static final int decode_succeeded=0x7f0e0007;
	    public static final int launch_product_query=0x7f0e000c;
	    public static final int quit=0x7f0e000f;
	    public static final int restart_preview=0x7f0e0010;
	    public static final int return_scan_result=0x7f0e0011;
        public static final int capture_imageview_back=0x7f0e00c6;
        public static final int preview_view=0x7f0e00c4;
        public static final int viewfinder_view=0x7f0e00c5;
    }
    public static final class layout {
        public static final int capture=0x7f04002e;
    }
    public static final class string {
        public static final int app_name = 0x7f070089;
        public static final int button_ok = 0x7f070096;
        public static final int msg_camera_framework_bug = 0x7f0700c4;
        public static final int viewfinderview_status_text1 = 0x7f070192;
        public static final int viewfinderview_status_text2 = 0x7f070193;
        public static final int qr_message=0x7f0700d9;
    }
    public static final class raw {
        public static final int beep=0x7f060000;
    }
}
