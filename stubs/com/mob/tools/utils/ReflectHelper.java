/*
 * Stand-in for the tools library's reflection helper: fields read and written by name.
 */
package com.mob.tools.utils;

import java.lang.reflect.Field;

public class ReflectHelper {
    public static Object getStaticField(String className, String name) throws Throwable {
        return field(Class.forName(className), name).get(null);
    }

    public static void setStaticField(String className, String name, Object value) throws Throwable {
        field(Class.forName(className), name).set(null, value);
    }

    public static Object getInstanceField(Object target, String name) throws Throwable {
        return field(target.getClass(), name).get(target);
    }

    public static void setInstanceField(Object target, String name, Object value) throws Throwable {
        field(target.getClass(), name).set(target, value);
    }

    /** The field of that name in the class or its nearest superclass that has one. */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
