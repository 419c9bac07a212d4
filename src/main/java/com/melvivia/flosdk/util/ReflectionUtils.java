/*
 * Reflection helpers for finding a method by name and calling it, including methods that are not
 * accessible. invokeMethod swallows any failure and returns null. Both finders search only the
 * class's own declared methods, not inherited ones, and return the first match in
 * getDeclaredMethods order, which Java does not fix.
 */
package com.melvivia.flosdk.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ReflectionUtils {
    public static Object invokeMethod(Method method, Object context, Object... parameters) {
        Object rc = null;
        try {
            method.setAccessible(true);
            rc = method.invoke(context, parameters);
        } catch (Exception e){
        }
        return rc;
    }

    public static Method findMethodByName(Class<?> cls, ArrayList<String> names) {
        for (Method m : cls.getDeclaredMethods()) {
            if (names.contains(m.getName())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Like findMethodByName, but only methods taking exactly one parameter match, which narrows
     * overloads of the same name.
     */
    public static Method findSingleArgMethodByName(Class<?> cls, ArrayList<String> names) {
        for (Method m : cls.getDeclaredMethods()) {
            if (names.contains(m.getName()) && (m.getParameterTypes().length == 1)) {
                return m;
            }
        }
        return null;
    }
}
