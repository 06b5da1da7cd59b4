/* Stand-in for the platform's string helper (kd.bos.dataentity.utils.StringUtils). */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
