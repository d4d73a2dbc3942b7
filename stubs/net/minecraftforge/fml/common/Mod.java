/* Stand-in for Forge (host program): marks the mod's main class and its event subscribers. */
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /** A class whose static @SubscribeEvent methods the host registers on the game's event bus, or the mod's. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        enum Bus { FORGE, MOD }

        String modid() default "";

        Bus bus() default Bus.FORGE;
    }
}
