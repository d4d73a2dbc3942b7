/*
 * The byte framing shared by the mod's small client/server protocols: a frame is a version byte
 * (1, as in the payload ids' _v1), a direction byte (0 request, 1 response) and the body, written
 * big-endian, at most a protocol's MAX_BYTES long. Anything malformed, oversized, short or with
 * bytes left over is refused with IllegalArgumentException, whose message starts with the
 * protocol's name.
 */
package com.sx.sporeaimod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

final class ProtocolFrames {
    interface Writer { void write(DataOutputStream out) throws IOException; }
    interface Reader<T> { T read(DataInputStream in) throws IOException; }

    private ProtocolFrames() {}

    static byte[] encode(String name, int maxBytes, int direction, Writer writer) {
        try {
            var buffer = new ByteArrayOutputStream();
            var out = new DataOutputStream(buffer);
            out.writeByte(1);
            out.writeByte(direction);
            writer.write(out);
            out.flush();
            byte[] bytes = buffer.toByteArray();
            if (bytes.length > maxBytes) throw new IllegalArgumentException(name + " frame too large");
            return bytes;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid " + name + " encoding", e);
        }
    }

    static <T> T decode(String name, int maxBytes, byte[] bytes, int direction, Reader<T> reader) {
        // The length is checked before parsing, so oversized input is never read.
        if (bytes == null || bytes.length > maxBytes) throw new IllegalArgumentException("invalid " + name + " size");
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != direction) {
                throw new IllegalArgumentException("invalid " + name + " frame header");
            }
            T result = reader.read(in);
            // Leftover bytes are rejected; a short frame ends in EOFException, caught below.
            if (in.available() != 0) throw new IllegalArgumentException("trailing " + name + " bytes");
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid " + name + " frame", e);
        }
    }

    /** An enum constant by its ordinal in one unsigned byte. */
    static <T> T choice(DataInputStream in, T[] values) throws IOException {
        int value = in.readUnsignedByte();
        if (value >= values.length) throw new IllegalArgumentException("invalid frame enum");
        return values[value];
    }

    /** Only 0 and 1 are accepted, unlike DataInputStream.readBoolean. */
    static boolean bool(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value > 1) throw new IllegalArgumentException("invalid frame boolean");
        return value == 1;
    }

    static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /** A presence byte, then the id when there is one. */
    static void optionalUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeBoolean(id != null);
        if (id != null) uuid(out, id);
    }

    static UUID optionalUuid(DataInputStream in) throws IOException {
        return bool(in) ? uuid(in) : null;
    }
}
