package az_88363.cloudnest.com.az_88363jp.utils;

public class CharUtil {

    /**
     * True when every character is printable ASCII (space to '~'), as the logger takes one byte
     * per character.
     */
    public static boolean IsPrintableString(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }
}
