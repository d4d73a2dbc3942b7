/*
 * Serializes preset requests and responses into small byte frames and parses them back, rejecting
 * anything malformed with IllegalArgumentException. encode and decode put a version byte and a
 * direction byte (0 for request, 1 for response) at the front of every frame and cap its size at
 * MAX_BYTES. They hand the body to a lambda built from matching write and read helpers. The record
 * constructors then check which fields may be present, so decoded data passes the same checks as
 * locally built data.
 */
package com.sx.sporeaimod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

/** Versioned, size-bounded client/server contract for gameplay presets. */
public final class GameplayPresetProtocol {
    public enum Operation { SNAPSHOT, PREVIEW, APPLY }

    /**
     * The biggest request is a PREVIEW with custom settings: 2 header + 16 id + 1 operation + 2
     * preset + 32 settings + 1 token flag = 54 bytes. The biggest response is a READY preview: 2 +
     * 16 + 1 + 32 + 17 + 32 = 100 bytes.
     */
    public static final int MAX_BYTES = 256;

    public record Request(java.util.UUID requestId,
                          Operation operation,
                          GameplayPresetRules.Preset preset,
                          GameplayPresetRules.Settings custom,
                          java.util.UUID token) {
        public Request {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(operation);
            // PREVIEW may carry custom settings only with the CUSTOM preset, though CUSTOM without
            // custom settings is also accepted. SNAPSHOT carries nothing, and APPLY carries only a
            // token.
            boolean shape = switch (operation) {
                case SNAPSHOT -> preset == null && custom == null && token == null;
                case PREVIEW -> preset != null && token == null
                        && (custom == null || preset == GameplayPresetRules.Preset.CUSTOM);
                case APPLY -> token != null && preset == null && custom == null;
            };
            if (!shape) {
                throw new IllegalArgumentException("invalid preset request shape");
            }
        }
    }

    public record Response(java.util.UUID requestId,
                           GameplayPresetTransaction.Status status,
                           GameplayPresetRules.Settings current,
                           java.util.UUID token,
                           GameplayPresetRules.Settings proposed) {
        public Response {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(status);
            // current must be present exactly for READY, APPLIED and NO_CHANGE. token and proposed
            // come as a pair, and only under READY. For example, APPLIED with a token is rejected,
            // and so is READY with a token but no proposed settings.
            boolean data = status == GameplayPresetTransaction.Status.READY
                    || status == GameplayPresetTransaction.Status.APPLIED
                    || status == GameplayPresetTransaction.Status.NO_CHANGE;
            boolean preview = status == GameplayPresetTransaction.Status.READY;
            if (data != (current != null) || ((token != null) != (proposed != null))
                    || (!preview && token != null)) {
                throw new IllegalArgumentException("invalid preset response shape");
            }
        }

        /**
         * Only valid for statuses other than READY, APPLIED and NO_CHANGE, because those require
         * current settings.
         */
        public static Response error(java.util.UUID requestId,
                                     GameplayPresetTransaction.Status status) {
            return new Response(requestId, status, null, null, null);
        }
    }

    private GameplayPresetProtocol() {
    }

    public static byte[] encodeRequest(Request request) {
        return encode(0, out -> {
            uuid(out, request.requestId());
            // Enum ordinals go on the wire, so reordering or inserting constants in Operation,
            // Preset, Status or BlockDamage changes what a frame means.
            out.writeByte(request.operation().ordinal());
            out.writeBoolean(request.preset() != null);
            if (request.preset() != null) out.writeByte(request.preset().ordinal());
            optional(out, request.custom());
            nullable(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        // Java evaluates constructor arguments left to right, so these reads happen in the order
        // encodeRequest wrote the fields.
        return decode(bytes, 0, in -> new Request(uuid(in), choice(in, Operation.values()),
                bool(in) ? choice(in, GameplayPresetRules.Preset.values()) : null,
                optional(in), nullable(in)));
    }

    public static byte[] encodeResponse(Response response) {
        return encode(1, out -> {
            uuid(out, response.requestId());
            out.writeByte(response.status().ordinal());
            optional(out, response.current());
            nullable(out, response.token());
            optional(out, response.proposed());
        });
    }

    public static Response decodeResponse(byte[] bytes) {
        return decode(bytes, 1, in -> new Response(uuid(in),
                choice(in, GameplayPresetTransaction.Status.values()), optional(in),
                nullable(in), optional(in)));
    }

    private interface Writer { void write(DataOutputStream out) throws IOException; }
    private interface Reader<T> { T read(DataInputStream in) throws IOException; }

    private static byte[] encode(int direction, Writer writer) {
        try {
            var buffer = new ByteArrayOutputStream();
            var out = new DataOutputStream(buffer);
            out.writeByte(2); // Protocol version.
            out.writeByte(direction);
            writer.write(out);
            out.flush();
            byte[] bytes = buffer.toByteArray();
            // The size is checked after the whole body is written, so an oversized frame throws
            // instead of being truncated.
            if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("preset frame too large");
            return bytes;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid preset encoding", e);
        }
    }

    private static <T> T decode(byte[] bytes, int direction, Reader<T> reader) {
        // The length is checked before parsing, so oversized input is never read.
        if (bytes == null || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("invalid preset size");
        }
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Both header bytes must match, so, for example, a response frame passed to
            // decodeRequest fails here.
            if (in.readUnsignedByte() != 2 || in.readUnsignedByte() != direction) {
                throw new IllegalArgumentException("invalid preset frame header");
            }
            T result = reader.read(in);
            // Leftover bytes are rejected rather than ignored. A frame that is too short throws
            // EOFException instead, which the catch below turns into IllegalArgumentException.
            if (in.available() != 0) throw new IllegalArgumentException("trailing preset bytes");
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid preset frame", e);
        }
    }

    private static <T> T choice(DataInputStream in, T[] values) throws IOException {
        int value = in.readUnsignedByte();
        // readUnsignedByte returns 0 to 255, so only the upper bound needs a check; for
        // Operation's three constants, any value of 3 or more is rejected.
        if (value >= values.length) throw new IllegalArgumentException("invalid preset enum");
        return values[value];
    }

    private static boolean bool(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        // Stricter than DataInputStream.readBoolean, which treats any nonzero byte as true; here
        // only 0 and 1 are accepted.
        if (value > 1) throw new IllegalArgumentException("invalid preset boolean");
        return value == 1;
    }

    private static void uuid(DataOutputStream out, java.util.UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static java.util.UUID uuid(DataInputStream in) throws IOException {
        return new java.util.UUID(in.readLong(), in.readLong());
    }

    /**
     * Writes one presence byte, then the 16 id bytes only when an id is present: 1 byte for null,
     * 17 otherwise.
     */
    private static void nullable(DataOutputStream out, java.util.UUID id) throws IOException {
        out.writeBoolean(id != null);
        if (id != null) uuid(out, id);
    }

    private static java.util.UUID nullable(DataInputStream in) throws IOException {
        return bool(in) ? uuid(in) : null;
    }

    private static void optional(DataOutputStream out, GameplayPresetRules.Settings s)
            throws IOException {
        out.writeBoolean(s != null);
        if (s == null) return;
        // Seven ints, two booleans and one enum byte make 31 bytes. This order must match the
        // Settings constructor order used by the reader below.
        out.writeInt(s.deploymentIntervalSeconds()); out.writeInt(s.deploymentBatch());
        out.writeInt(s.activeFronts()); out.writeInt(s.unitsPerFront());
        out.writeInt(s.recoveryGraceSeconds()); out.writeBoolean(s.autonomousCalamities());
        out.writeByte(s.blockDamage().ordinal()); out.writeBoolean(s.pursuitEnabled());
        out.writeInt(s.pursuitIntervalSeconds()); out.writeInt(s.pursuitMaxUnits());
    }

    private static GameplayPresetRules.Settings optional(DataInputStream in) throws IOException {
        // The Settings constructor range-checks every decoded value, so out-of-range numbers from
        // the wire throw here.
        return bool(in) ? new GameplayPresetRules.Settings(in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt(), bool(in),
                choice(in, GameplayPresetRules.BlockDamage.values()), bool(in),
                in.readInt(), in.readInt()) : null;
    }
}
