package com.beldevo.unity.resources;

/**
 * Wrapper class for all of the local resources.
 */
public final class R {

    private R() {
    }

    /**
     * Class containing the drawable resources.
     */
    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f080183;

        public static int ic_stat_basket = 0x7f080192;
    }
}
