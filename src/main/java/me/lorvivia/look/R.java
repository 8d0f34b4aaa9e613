package me.lorvivia.look;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_cat = 2130837504;

        private drawable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2130903040;

        private xml() {
        }
    }
}
