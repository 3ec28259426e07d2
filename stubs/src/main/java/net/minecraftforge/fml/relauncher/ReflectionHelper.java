// Stand-in for FML's ReflectionHelper: the first declared field found among the names, made accessible.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;

public class ReflectionHelper {
    public static Field findField(Class<?> type, String... names) {
        for (String n : names) {
            try {
                Field f = type.getDeclaredField(n);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new RuntimeException("No field " + String.join("/", names) + " in " + type.getName());
    }
}
