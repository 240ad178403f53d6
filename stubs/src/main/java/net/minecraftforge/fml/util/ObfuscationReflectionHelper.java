// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public class ObfuscationReflectionHelper {
    /** Sets a declared field of the class by its (SRG) name, whatever its visibility. */
    public static <T, E> void setPrivateValue(Class<? super T> owner, T instance, E value, String fieldName) {
        try {
            Field f = owner.getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(instance, value);
        } catch (ReflectiveOperationException e) {
            throw new UnableToAccessFieldException(e);
        }
    }

    public static class UnableToAccessFieldException extends RuntimeException {
        UnableToAccessFieldException(Exception cause) { super(cause); }
    }
}
