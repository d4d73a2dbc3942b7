/*
 * Serializes AI-mode requests and responses into small byte frames and parses them back, rejecting
 * anything malformed with IllegalArgumentException. Every frame starts with a version byte and a
 * direction byte (0 for request, 1 for response) and is capped at MAX_BYTES, the bound the payload
 * reads with. The record constructors check which fields may be present, so decoded data passes
 * the same checks as locally built data.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AICredentialReadiness;

import static com.sx.sporeaimod.ProtocolFrames.bool;
import static com.sx.sporeaimod.ProtocolFrames.choice;
import static com.sx.sporeaimod.ProtocolFrames.optionalUuid;
import static com.sx.sporeaimod.ProtocolFrames.uuid;

import java.util.Objects;
import java.util.UUID;

/** Versioned, size-bounded client/server contract for the AI mode switch. */
public final class AIModeProtocol {
    public enum Operation { SNAPSHOT, APPLY }

    /** Carries every AIModeSettingsService.Status name, since replies are mapped by name. */
    public enum Status {
        READY, APPLIED, NO_CHANGE, FORBIDDEN, STALE, EXPIRED, RATE_LIMITED, CONFIG_REQUIRED,
        SAVE_FAILED, UNAVAILABLE;

        /** FORBIDDEN and RATE_LIMITED are the service's error views, which hold no readiness or token. */
        public boolean hasSnapshot() { return this != FORBIDDEN && this != RATE_LIMITED; }
    }

    /**
     * The biggest request is an APPLY: 2 header + 16 id + 1 operation + 1 enable + 17 token = 37
     * bytes. The biggest response carries a snapshot: 2 + 16 + 1 + 1 + 1 + 1 + 1 + 4 + 16 = 43.
     */
    public static final int MAX_BYTES = 64;

    public record Request(UUID requestId, Operation operation, boolean enable, UUID token) {
        public Request {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(operation);
            // SNAPSHOT carries nothing; APPLY carries the token of the snapshot it was based on.
            boolean shape = switch (operation) {
                case SNAPSHOT -> token == null && !enable;
                case APPLY -> token != null;
            };
            if (!shape) throw new IllegalArgumentException("invalid AI mode request shape");
        }
    }

    public record Snapshot(boolean enabled, boolean unsaved, AICredentialReadiness.Status global,
                           int configuredProfiles, UUID token) {
        public Snapshot {
            Objects.requireNonNull(global);
            Objects.requireNonNull(token);
            if (configuredProfiles < 0) throw new IllegalArgumentException("invalid AI mode profile count");
        }
    }

    public record Response(UUID requestId, Status status, Snapshot data) {
        public Response {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(status);
            // Data is present exactly for the statuses that have a snapshot.
            if (status.hasSnapshot() != (data != null)) {
                throw new IllegalArgumentException("invalid AI mode response shape");
            }
        }
    }

    private AIModeProtocol() {}

    public static byte[] encodeRequest(Request request) {
        return ProtocolFrames.encode("AI mode", MAX_BYTES, 0, out -> {
            uuid(out, request.requestId());
            // Enum ordinals go on the wire, so reordering Operation, Status or
            // AICredentialReadiness.Status changes what a frame means.
            out.writeByte(request.operation().ordinal());
            out.writeBoolean(request.enable());
            optionalUuid(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        // Constructor arguments are evaluated left to right, in the order encodeRequest wrote them.
        return ProtocolFrames.decode("AI mode", MAX_BYTES, bytes, 0, in -> new Request(uuid(in),
                choice(in, Operation.values()), bool(in), optionalUuid(in)));
    }

    public static byte[] encodeResponse(Response response) {
        return ProtocolFrames.encode("AI mode", MAX_BYTES, 1, out -> {
            uuid(out, response.requestId());
            out.writeByte(response.status().ordinal());
            Snapshot s = response.data();
            out.writeBoolean(s != null);
            if (s == null) return;
            out.writeBoolean(s.enabled());
            out.writeBoolean(s.unsaved());
            out.writeByte(s.global().ordinal());
            out.writeInt(s.configuredProfiles());
            uuid(out, s.token());
        });
    }

    public static Response decodeResponse(byte[] bytes) {
        return ProtocolFrames.decode("AI mode", MAX_BYTES, bytes, 1, in -> new Response(uuid(in),
                choice(in, Status.values()), bool(in) ? new Snapshot(bool(in), bool(in),
                        choice(in, AICredentialReadiness.Status.values()), in.readInt(), uuid(in)) : null));
    }
}
