package app.telmevia.zhiyu.util;

public class StringUtils {

    /**
     * True when the text holds a character outside the Basic Multilingual Plane (emoji) or in the
     * BMP's symbol and dingbat blocks.
     */
    public static boolean containsEmoji(String source) {
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // isSurrogate matches either half of a pair, so a supplementary character is caught at
            // its first char. A null source throws.
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF)) {
                return true;
            }
        }
        return false;
    }
}
