/*
 * Maps a fixed table of sound ids to display labels and asset paths. Every lookup scans the rows
 * in order and stops at the first match. For an unknown id, contains returns false, asset throws,
 * and label returns placeholder text instead of throwing.
 */
package me.lorvivia.look;

final class MeowCatalog {
    static final String DEFAULT_ID = "default";
    static final int VERSION = 1;

    /**
     * Each row holds the id, label and asset path at indices 0, 1 and 2.
     */
    private static final String[][] ENTRIES = {
            {DEFAULT_ID, "默认猫叫", "meow.wav"},
            {"kitten_soft", "小奶猫·软萌", "meows/kitten_soft.wav"},
            {"kitten_call", "小奶猫·呼唤", "meows/kitten_call.wav"},
            {"female_soft", "小母猫·温柔", "meows/female_soft.wav"},
            {"female_bright", "小母猫·清脆", "meows/female_bright.wav"},
            {"adult_warm", "成年猫·暖声", "meows/adult_warm.wav"},
            {"adult_low", "大猫·低声", "meows/adult_low.wav"},
            {"short_greeting", "短喵·打招呼", "meows/short_greeting.wav"},
            {"double_call", "连喵·呼唤", "meows/double_call.wav"},
            {"curious", "小猫·好奇", "meows/curious.wav"},
    };

    static boolean contains(String id) {
        for (String[] entry : ENTRIES) {
            // Table ids are never null, so a null id matches nothing.
            if (entry[0].equals(id)) return true;
        }
        return false;
    }

    static String asset(String id) throws Exception {
        for (String[] entry : ENTRIES) {
            if (entry[0].equals(id)) return entry[2];
        }
        throw new Exception("这台手机不支持该猫叫，请更新客户端或选择默认猫叫");
    }

    static String label(String id) {
        for (String[] entry : ENTRIES) {
            if (entry[0].equals(id)) return entry[1];
        }
        return "未知猫叫";
    }

    private MeowCatalog() {
    }
}
