/*
 * Reflection helper that tests an object against several types.
 */
package com.dortaria.android.library.permission;

class Utils {

    /**
     * False for a null object or an empty class list; true as soon as any class is the object's
     * runtime class or a supertype of it.
     */
    public static boolean isInstanceOfAny(Object object, Class<?>... classes) {
        if (object == null) {
            return false;
        }
        boolean result = false;

        Class<?> targetClass = object.getClass();
        for (Class<?> clazz : classes) {
            if (clazz.isAssignableFrom(targetClass)) {
                result = true;
                break;
            }
        }

        return result;
    }
}
