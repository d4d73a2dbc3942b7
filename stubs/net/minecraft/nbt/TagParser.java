/*
 * Stand-in for Minecraft (host program): reads a compound in the text form commands take it in,
 * {key:value,...}, a key bare or "quoted". A value is a compound, "text", an int array [I;1,2],
 * true or false, or a number: with suffix b a boolean (0b false), L a long, d or a decimal point a
 * double, else an int; any other bare word is text.
 */
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;

public class TagParser {
    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    /** Reads a compound. */
    public CompoundTag m_129373_() throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        expect('{');
        while (reader.canRead() && reader.peek() != '}') {
            String key = word();
            expect(':');
            tag.values.put(key, value());
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        expect('}');
        return tag;
    }

    private Object value() throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '{') return m_129373_();
        if (reader.canRead() && reader.peek() == '[') {
            expect('[');
            expect('I');
            expect(';');
            String ints = reader.readWhile(c -> c != ']');
            expect(']');
            return ints.isBlank() ? new int[0] : Arrays.stream(ints.split(",")).mapToInt(i -> Integer.parseInt(i.trim())).toArray();
        }
        boolean quoted = reader.canRead() && reader.peek() == '"';
        String word = word();
        if (quoted) return word;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        if (word.matches("-?\\d+[bB]")) return !word.matches("-?0+[bB]");
        if (word.matches("-?\\d+[lL]")) return Long.parseLong(word.substring(0, word.length() - 1));
        if (word.matches("-?\\d+")) return Integer.parseInt(word);
        if (word.matches("-?(\\d*\\.\\d+|\\d+)[dD]?")) return Double.parseDouble(word.replaceAll("[dD]$", ""));
        return word;
    }

    private String word() throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != '"') return reader.readWhile(c -> Character.isLetterOrDigit(c) || "._+-".indexOf(c) >= 0);
        reader.skip();
        String text = reader.readWhile(c -> c != '"');
        expect('"');
        return text;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) throw reader.error("Expected '" + c + "'");
        reader.skip();
    }
}
