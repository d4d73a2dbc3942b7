/* Stand-in for Mojang's brigadier (not served): a float argument no lower than a minimum. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * In this stub every rejected value gets this one message; brigadier says "Expected float" for an
 * empty value and "Float must not be less than" for one that is too low.
 */
public final class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;

    private FloatArgumentType(float minimum) {
        this.minimum = minimum;
    }

    public static FloatArgumentType floatArg(float minimum) {
        return new FloatArgumentType(minimum);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWhile(c -> c == '-' || c == '.' || Character.isDigit(c));
        try {
            float value = Float.parseFloat(text);
            if (value >= minimum) return value;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        reader.setCursor(start);
        throw reader.error("Invalid float '" + text + "', at least " + minimum);
    }
}
