package com.prinovan.signage;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int aymrk_logo        = 0x7f07004f;
        public static int banner            = 0x7f08004f;
        public static int ic_bg             = 0x7f080058;
        public static int ic_logo_fg        = 0x7f08005f;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() { }
        public static int app_name          = 0x7f0d001c;
    }

    public static final class style {
        private style() { }
        public static int Theme_Player      = 0x7f0e010a;
    }

    public static final class xml {
        private xml() { }
        public static int file_paths             = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
}
