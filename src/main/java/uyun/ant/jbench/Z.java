/*
 * Sleeps the calling thread for the given milliseconds; an interrupt is printed and swallowed.
 */
package uyun.ant.jbench;

public class Z {
    public static void zz(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
