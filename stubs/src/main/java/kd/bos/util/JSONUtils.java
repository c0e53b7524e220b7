// Stand-in for the platform's JSON utilities.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
