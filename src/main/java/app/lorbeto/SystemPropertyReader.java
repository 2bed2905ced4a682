/*
 * Looks up android.os.SystemProperties.get(String, String) by reflection once, when the class
 * loads, and exposes it as getPropertyMethod.
 */
package app.lorbeto;

import java.lang.reflect.Method;

public abstract class SystemPropertyReader
{
    public static final Method getPropertyMethod;

    static {
        Method tempGetProperty = null;

        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            // getPropertyMethod stays null if the class or get is missing, so callers must check
            // for null; if the getInt or getBoolean lookup fails, only a stack trace is printed
            // and get is kept.
            tempGetProperty = systemPropertiesClass.getMethod("get", String.class, String.class);
            systemPropertiesClass.getMethod("getInt", String.class, int.class);
            systemPropertiesClass.getMethod("getBoolean", String.class, boolean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getPropertyMethod = tempGetProperty;
    }
}
