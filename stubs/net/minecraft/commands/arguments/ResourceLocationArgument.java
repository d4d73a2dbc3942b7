/* Stand-in for Minecraft (host program): a namespaced id argument of a command. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }

    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // readUnquotedString stops at ':' and '/', so "mod:thing" parses as minecraft:mod with
        // ":thing" left unread, unlike Minecraft, which reads the whole id.
        ResourceLocation id = ResourceLocation.m_135820_(reader.readUnquotedString());
        if (id != null) return id;
        reader.setCursor(start);
        throw reader.error("Invalid id");
    }
}
