/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.lang;

/**
 * Creates instances by class name; every failure gives null.
 */
public class ClassUtil {

    public static Object newInstance(String className) {
        return newInstance(className, new Class[0], new Object[0]);
    }

    /**
     * @return a new instance built by the public constructor of the given parameter types, or
     *         null when the class can't be loaded or built
     */
    public static Object newInstance(String className, Class[] types, Object[] args) {
        try {
            Class cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return cls.getConstructor(types).newInstance(args);
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }
}
