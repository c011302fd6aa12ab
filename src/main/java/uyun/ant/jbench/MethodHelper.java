/*
 * Finds the class that started the benchmark by reading the call stack, keeps its first
 * @Bench-annotated declared method, and calls that method reflectively on a new instance each time
 * invoke() runs. The constructor does the lookup once; the no-argument invoke() reuses cls and
 * method and prints and swallows reflection errors, so a benchmark loop keeps running.
 */
package uyun.ant.jbench;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MethodHelper {

    Class cls;
    Method method;

    public MethodHelper() {
        try {
            cls = getClass(getClassName());
            // If no declared method carries @Bench, get(0) throws; with several,
            // getDeclaredMethods gives no fixed order, so which one is used is not fixed.
            method = getMethods(cls).get(0);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void invoke() {
        try {
            invoke(method, cls);
        } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    public void invoke(Method m, Class cls) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        m.setAccessible(true);
        // A new instance per call needs an accessible no-argument constructor, and the target
        // method must take no parameters.
        m.invoke(cls.newInstance());
    }

    public List<Method> getMethods(Class cls) {
        List<Method> l = new ArrayList<>();
        for (Method m : cls.getDeclaredMethods()) {
            if (m.isAnnotationPresent(Bench.class)) {
                l.add(m);
            }
        }
        return l;
    }

    public Class getClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    private String getClassName() {
        // Index 4 skips getStackTrace, this method, the constructor and the constructor's direct
        // caller, and names the class one frame further up.
        String className = Thread.currentThread().getStackTrace()[4].getClassName();// TODO may froze, just for performance test;
        System.out.println("current class name (expected): " + className);
        return className;
    }

}
