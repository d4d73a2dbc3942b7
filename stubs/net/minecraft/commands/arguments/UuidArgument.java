/* Stand-in for Minecraft (host program): a UUID argument of a command. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;

import java.util.UUID;

public class UuidArgument implements ArgumentType<UUID> {
    public static UuidArgument m_113850_() { return new UuidArgument(); }

    public static UUID m_113853_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWhile(c -> c == '-' || Character.digit(c, 16) >= 0);
        try {
            // Only the 36-character form is accepted here; Minecraft passes any run of hex digits
            // and dashes to UUID.fromString, which also accepts shorter forms.
            if (text.length() == 36) return UUID.fromString(text);
        } catch (IllegalArgumentException ignored) {
            // reported below
        }
        reader.setCursor(start);
        throw reader.error("Invalid UUID");
    }
}
