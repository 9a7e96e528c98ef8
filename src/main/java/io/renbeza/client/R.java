package io.renbeza.client;

public final class R {

    public static final class string {
        public static int app_name = 0x7f14001d;

        private string() {
        }

    }

    private R() {
    }

}
