// Stand-in for the platform's code rule serial number utility.
package kd.bos.coderule.util;

import java.util.concurrent.ThreadLocalRandom;

public class CodeRuleSerialNumUtil {
    public static String getRandomNumber(int digits) {
        StringBuilder sb = new StringBuilder(digits);
        for (int i = 0; i < digits; i++) {
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
