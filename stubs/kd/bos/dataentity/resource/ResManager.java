/* Stand-in for the platform's resource texts (kd.bos.dataentity.resource.ResManager): gives the text
 * written in the code. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
