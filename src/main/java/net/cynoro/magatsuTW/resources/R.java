package net.cynoro.magatsuTW.resources;

/**
 * Stub of the resource id class, holding fixed resource ids.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static final int ic_launcher_background = 0x7f0a0000;
        public static final int ic_launcher_foreground = 0x7f0a0001;

        private mipmap(){
        }
    }

    public static final class drawable{
        public static final int app_icon = 0x7f060054;
        public static final int notification_icon = 0x7f06009B;

        private drawable(){
        }
    }

    public static final class xml{
        public static final int network_security_config = 0x7f0e0000;

        private xml(){
        }
    }
}
