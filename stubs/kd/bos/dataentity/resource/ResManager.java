// Stand-in for the host platform's ResManager: looks up translated text; the stand-in has one
// language, so the text given is the text returned.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
