/*
 * Serializes AI connection test requests and responses into small byte frames (ProtocolFrames)
 * and parses them back. The record constructors check which fields each operation and status
 * carry, so decoded data passes the same checks as locally built data.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.ProtocolFrames.bool;
import static com.sx.sporeaimod.ProtocolFrames.choice;
import static com.sx.sporeaimod.ProtocolFrames.optionalUuid;
import static com.sx.sporeaimod.ProtocolFrames.uuid;

import com.sx.sporeaimod.ai.AIConnectionProbe;

import java.util.Objects;
import java.util.UUID;

/** Versioned, size-bounded client/server contract for the AI connection test. */
public final class AIConnectionProtocol {
    public enum Operation { PREVIEW, START, POLL }

    /** Carries every AIConnectionTestService.Status name, since replies are mapped by name. */
    public enum Status {
        READY, PENDING, FINISHED, FORBIDDEN, OFFLINE, INVALID_TARGET, CONFIG_REQUIRED, STALE, EXPIRED,
        BUSY, COOLDOWN, BUDGET, RATE_LIMITED, UNAVAILABLE
    }

    /**
     * The biggest request: 2 header + 16 id + 16 mind + 1 operation + 17 token = 52 bytes; the
     * biggest response: 2 + 16 + 16 + 1 + 17 + 2 + 4 = 58, under the payload's bound.
     */
    public static final int MAX_BYTES = 96;

    public record Request(UUID requestId, UUID mind, Operation operation, UUID token) {
        public Request {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(mind);
            // A preview asks for a token; start and poll carry the one they act on.
            if ((operation == Operation.PREVIEW) != (token == null)) {
                throw new IllegalArgumentException("invalid AI connection request shape");
            }
        }
    }

    /** READY and PENDING carry a token, FINISHED a token and a result; every other status neither. */
    public record Response(UUID requestId, UUID mind, Status status, UUID token, AIConnectionProbe.Status result,
                           int httpStatus) {
        public Response {
            Objects.requireNonNull(requestId);
            Objects.requireNonNull(mind);
            boolean tokened = status == Status.READY || status == Status.PENDING || status == Status.FINISHED;
            if (tokened != (token != null) || (status == Status.FINISHED) != (result != null)
                    || httpStatus < 0 || httpStatus > 999 || (result == null && httpStatus != 0)) {
                throw new IllegalArgumentException("invalid AI connection response shape");
            }
        }
    }

    private AIConnectionProtocol() {}

    public static byte[] encodeRequest(Request request) {
        return ProtocolFrames.encode("AI connection", MAX_BYTES, 0, out -> {
            uuid(out, request.requestId());
            uuid(out, request.mind());
            out.writeByte(request.operation().ordinal());
            optionalUuid(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        return ProtocolFrames.decode("AI connection", MAX_BYTES, bytes, 0, in -> new Request(uuid(in), uuid(in),
                choice(in, Operation.values()), optionalUuid(in)));
    }

    public static byte[] encodeResponse(Response response) {
        return ProtocolFrames.encode("AI connection", MAX_BYTES, 1, out -> {
            uuid(out, response.requestId());
            uuid(out, response.mind());
            out.writeByte(response.status().ordinal());
            optionalUuid(out, response.token());
            out.writeBoolean(response.result() != null);
            if (response.result() != null) out.writeByte(response.result().ordinal());
            out.writeInt(response.httpStatus());
        });
    }

    public static Response decodeResponse(byte[] bytes) {
        return ProtocolFrames.decode("AI connection", MAX_BYTES, bytes, 1, in -> new Response(uuid(in), uuid(in),
                choice(in, Status.values()), optionalUuid(in),
                bool(in) ? choice(in, AIConnectionProbe.Status.values()) : null, in.readInt()));
    }
}
