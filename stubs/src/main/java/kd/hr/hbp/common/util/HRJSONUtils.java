// Stand-in for the HR platform's JSON utilities.
package kd.hr.hbp.common.util;

import java.io.IOException;

import kd.bos.util.JSONUtils;

public class HRJSONUtils {
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return JSONUtils.cast(json, clazz);
    }
}
