/*
 * One static helper; each call gives a new random id.
 */
package uyun.ant.utils;

import java.util.UUID;

public class UUIDUtil {
    /**
     * A random UUID as 32 lowercase hex digits, no dashes, so it fills the frame's 16-byte id.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
