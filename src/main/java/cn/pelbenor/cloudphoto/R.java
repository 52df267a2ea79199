package cn.pelbenor.cloudphoto;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        public static int tab_local = 0x7f050015;
        public static int tab_cloud = 0x7f050014;
        public static int tab_profile = 0x7f050016;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f030004;

        private color() {
        }
    }
}
