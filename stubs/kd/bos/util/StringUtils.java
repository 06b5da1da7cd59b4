/* Stand-in for the platform's string helper (kd.bos.util.StringUtils). */
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
