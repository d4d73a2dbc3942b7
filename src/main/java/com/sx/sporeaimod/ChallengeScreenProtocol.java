/*
 * The challenge screen's requests and responses as byte frames, and back, rejecting anything
 * malformed with IllegalArgumentException. Every frame starts with a version byte and a direction
 * byte (0 request, 1 response) and holds at most MAX_BYTES. A request names its operation and, for
 * CONFIRM only, the preview's token. A response carries the name of a ChallengeAdmissionService
 * status and, for READY only, the preview. The record constructors check that shape, so decoded
 * frames pass the same checks as locally built values.
 */
package com.sx.sporeaimod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public final class ChallengeScreenProtocol {
    public static final int MAX_BYTES = 1024;
    private static final int VERSION = 1;

    public enum Operation { PREVIEW, CONFIRM, EXIT }

    public record Request(UUID requestId, Operation operation, UUID token) {
        public Request {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(operation);
            if ((token != null) != (operation == Operation.CONFIRM))
                throw new IllegalArgumentException("invalid challenge request shape");
        }
    }

    public record Preview(UUID token, UUID mindId, String name, ChallengeArea area, int waves, int units,
                          int intervalSeconds, int durationSeconds, int unitCost, int budget, int balance,
                          int validForSeconds) {
        public Preview {
            Objects.requireNonNull(token);
            Objects.requireNonNull(mindId);
            Objects.requireNonNull(name);
            Objects.requireNonNull(area);
        }
    }

    public record Response(UUID requestId, String status, Preview preview) {
        public Response {
            Objects.requireNonNull(requestId);
            // valueOf throws for a name that is no admission status.
            var known = ChallengeAdmissionService.Status.valueOf(status);
            if ((preview != null) != (known == ChallengeAdmissionService.Status.READY))
                throw new IllegalArgumentException("invalid challenge response shape");
        }
    }

    private ChallengeScreenProtocol() {}

    public static byte[] encodeRequest(Request request) {
        return encode(0, out -> {
            uuid(out, request.requestId());
            out.writeByte(request.operation().ordinal());
            out.writeBoolean(request.token() != null);
            if (request.token() != null) uuid(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        return decode(bytes, 0, in -> {
            UUID id = uuid(in);
            int operation = in.readUnsignedByte();
            if (operation >= Operation.values().length) throw new IllegalArgumentException("invalid challenge operation");
            return new Request(id, Operation.values()[operation], bool(in) ? uuid(in) : null);
        });
    }

    public static byte[] encodeResponse(Response response) {
        return encode(1, out -> {
            uuid(out, response.requestId());
            out.writeUTF(response.status());
            Preview p = response.preview();
            out.writeBoolean(p != null);
            if (p == null) return;
            uuid(out, p.token());
            uuid(out, p.mindId());
            out.writeUTF(p.name());
            out.writeUTF(p.area().dimension());
            for (int value : new int[] {p.area().x(), p.area().y(), p.area().z(), p.area().radius(), p.waves(), p.units(),
                    p.intervalSeconds(), p.durationSeconds(), p.unitCost(), p.budget(), p.balance(), p.validForSeconds()})
                out.writeInt(value);
        });
    }

    public static Response decodeResponse(byte[] bytes) {
        return decode(bytes, 1, in -> new Response(uuid(in), in.readUTF(), bool(in)
                ? new Preview(uuid(in), uuid(in), in.readUTF(), new ChallengeArea(in.readUTF(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt()), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt(), in.readInt()) : null));
    }

    private interface Writer { void write(DataOutputStream out) throws IOException; }
    private interface Reader<T> { T read(DataInputStream in) throws IOException; }

    private static byte[] encode(int direction, Writer writer) {
        try {
            var buffer = new ByteArrayOutputStream();
            var out = new DataOutputStream(buffer);
            out.writeByte(VERSION);
            out.writeByte(direction);
            writer.write(out);
            byte[] bytes = buffer.toByteArray();
            if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("challenge frame too large");
            return bytes;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid challenge encoding", e);
        }
    }

    private static <T> T decode(byte[] bytes, int direction, Reader<T> reader) {
        if (bytes == null || bytes.length > MAX_BYTES) throw new IllegalArgumentException("invalid challenge frame size");
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readUnsignedByte() != VERSION || in.readUnsignedByte() != direction)
                throw new IllegalArgumentException("invalid challenge frame header");
            T result = reader.read(in);
            if (in.available() != 0) throw new IllegalArgumentException("trailing challenge bytes");
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid challenge frame", e);
        }
    }

    private static boolean bool(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value > 1) throw new IllegalArgumentException("invalid challenge boolean");
        return value == 1;
    }

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
