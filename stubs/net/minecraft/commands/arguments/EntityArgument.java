/*
 * Stand-in for Minecraft (host program): an entity selector argument: @s, the source itself, or @e,
 * every entity of the source's level (players too), with an optional [type=<id>].
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public record Selector(boolean self, ResourceLocation type) {
        public List<Entity> find(CommandSourceStack source) throws CommandSyntaxException {
            ServerPlayer player = source.m_81375_();
            // @s here needs a player source, unlike the real selector, which accepts any entity.
            if (self) return List.of(player);
            ServerLevel level = player.m_284548_();
            return Stream.concat(StreamSupport.stream(level.m_8583_().spliterator(), false),
                            player.f_8924_.m_6846_().m_11314_().stream().filter(p -> p.m_9236_() == level))
                    .filter(e -> type == null || type.equals(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()))).toList();
        }
    }

    public static EntityArgument entities() { return new EntityArgument(); }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        if (text.equals("@s") || text.equals("@e")) return new Selector(text.equals("@s"), null);
        // Only a lone type= option is read, unlike the real selector parser, which takes many
        // options such as limit, sort and distance.
        ResourceLocation type = text.startsWith("@e[type=") && text.endsWith("]")
                ? ResourceLocation.m_135820_(text.substring(8, text.length() - 1)) : null;
        if (type != null) return new Selector(false, type);
        reader.setCursor(start);
        throw reader.error("Invalid entity selector");
    }
}
