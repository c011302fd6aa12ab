/*
 * Marker annotation, kept at runtime, that reflection uses to pick benchmark methods.
 */
package uyun.ant.jbench;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Bench {
}
