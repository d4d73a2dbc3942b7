/* Stand-in for Minecraft (host program): the byte buffer packets are written to and read from. */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Writes go to a growing stream and reads come from the array given at construction, so written
 * bytes can't be read back from the same buffer. Minecraft's buffer reads and writes one Netty
 * buffer.
 */
public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final byte[] in;
    private int position;

    /** A buffer to write to. */
    public FriendlyByteBuf() { this.in = null; }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) { this.in = bytes; }

    public byte[] written() { return out.toByteArray(); }

    private byte readByte() {
        // Running out of bytes throws IllegalStateException here; Netty throws
        // IndexOutOfBoundsException. Minecraft also throws DecoderException where this stub throws
        // IllegalStateException for a bad length.
        if (position >= in.length) throw new IllegalStateException("Packet ended early");
        return in[position++];
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
        return this;
    }

    public long m_130258_() {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarLong too big");
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    public <T> void m_236821_(T value, BiConsumer<FriendlyByteBuf, T> writer) {
        out.write(value == null ? 0 : 1);
        if (value != null) writer.accept(this, value);
    }

    public <T> T m_236868_(Function<FriendlyByteBuf, T> reader) {
        return readByte() != 0 ? reader.apply(this) : null;
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength || length > in.length - position)
            throw new IllegalStateException("ByteArray of " + length + " bytes is bigger than allowed " + maxLength);
        position += length;
        return Arrays.copyOfRange(in, position - length, position);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() { return readByte() != 0; }

    /** Eight bytes, the highest first. */
    public FriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (value >>> shift));
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = value << 8 | readByte() & 0xFF;
        return value;
    }

    public FriendlyByteBuf writeDouble(double value) { return writeLong(Double.doubleToLongBits(value)); }

    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf m_130077_(UUID id) { return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); }

    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalStateException("String too big");
        return m_130087_(text.getBytes(StandardCharsets.UTF_8));
    }

    public String m_130136_(int maxLength) {
        String text = new String(m_130101_(maxLength * 3), StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalStateException("String too big");
        return text;
    }
}
