package com.fennora.android.gxtask;

public final class R {
    private R() {
    }

    public static final class string {
        public static int gxtask_module_name = 2131690248;

        private string() {
        }
    }
}
