package tiny.lib.misc.utils;

import java.lang.reflect.Method;

/** Reaches methods that the SDK hides. */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** The named method of type or its supertypes, made accessible; null if there is none. */
    public static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the supertype
            }
        }
        return null;
    }
}
