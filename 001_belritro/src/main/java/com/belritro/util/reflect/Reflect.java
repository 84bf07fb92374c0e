/*
 * Creates objects by reflection from a class or a class name, and turns load and construction
 * failures into IllegalArgumentException with the cause kept.
 */
package com.belritro.util.reflect;

public class Reflect {

    public static Object invokeConstructor(String className, Class<?>[] types, Object[] args) {
        try {
            return invokeConstructor(Class.forName(className), types, args);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class " + className + " could not be loaded", e);
        }
    }

    /**
     * A new instance through the constructor taking types; null types and args mean the no-arg
     * constructor.
     */
    public static Object invokeConstructor(Class<?> c, Class<?>[] types, Object[] args) {
        try {
            // getConstructor finds only public constructors; an exception thrown by the
            // constructor itself arrives wrapped in InvocationTargetException and is wrapped again
            // here.
            return c.getConstructor(types == null ? new Class<?>[0] : types).newInstance(args == null ? new Object[0] : args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unable to construct " + c.getName(), e);
        }
    }
}
