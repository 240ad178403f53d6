// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a game test: its structure template, time limit and batch (under both naming schemes the code uses). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String m_177046_() default "";
    int m_177042_() default 100;
    String m_177043_() default "defaultBatch";
    String template() default "";
    int timeoutTicks() default 100;
    String batch() default "defaultBatch";
}
