/*
 * Holds one concatenation helper; both inputs stay unchanged, and a null input throws.
 */
package uyun.ant.utils;

public class ArrayUtil {
    /**
     * A new array holding a then b.
     */
    public static byte[] join(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
