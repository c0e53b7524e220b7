// Stand-in for the platform's resource (multi-language text) manager: the Chinese text is served.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * This stub ignores key and project and returns the given text, unlike the platform, which
     * looks the text up by them.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
