/*
 * Turns a reflected field or constructor into a small callable, making it accessible once when
 * created rather than on every use.
 */
package com.dorbefen.locationmanager.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/** Reflective field reads and constructor calls, with their checked exceptions made unchecked. */
public final class ReflectionHelper {
    private ReflectionHelper() {}

    public interface FieldAccessor {
        Object get(Object target);
    }

    public interface ConstructorInvoker {
        Object invoke(Object[] args) throws Exception;
    }

    public static FieldAccessor createFieldAccessor(Field field) {
        field.setAccessible(true);
        return target -> {
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                // Access was granted at creation, so any access failure still raised here is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        };
    }

    public static ConstructorInvoker createConstructorInvoker(Constructor<?> constructor) {
        constructor.setAccessible(true);
        return args -> {
            try {
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                // Rethrows what the constructor itself threw when that is an Exception; an Error
                // cause leaves the InvocationTargetException to be thrown instead.
                throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
            }
        };
    }
}
