/*
 * The challenge screen's requests and responses as byte frames, and back, rejecting anything
 * malformed with IllegalArgumentException. Every frame starts with a version byte and a direction
 * byte (0 request, 1 response) and holds at most MAX_BYTES. A request names its operation and, for
 * CONFIRM only, the preview's token. A response carries the name of a ChallengeAdmissionService
 * status and, for READY only, the preview. The record constructors check that shape, so decoded
 * frames pass the same checks as locally built values.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.ProtocolFrames.bool;
import static com.sx.sporeaimod.ProtocolFrames.choice;
import static com.sx.sporeaimod.ProtocolFrames.optionalUuid;
import static com.sx.sporeaimod.ProtocolFrames.uuid;

import java.util.Objects;
import java.util.UUID;

public final class ChallengeScreenProtocol {
    public static final int MAX_BYTES = 1024;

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
        return ProtocolFrames.encode("challenge", MAX_BYTES, 0, out -> {
            uuid(out, request.requestId());
            out.writeByte(request.operation().ordinal());
            optionalUuid(out, request.token());
        });
    }

    public static Request decodeRequest(byte[] bytes) {
        return ProtocolFrames.decode("challenge", MAX_BYTES, bytes, 0, in -> new Request(uuid(in),
                choice(in, Operation.values()), optionalUuid(in)));
    }

    public static byte[] encodeResponse(Response response) {
        return ProtocolFrames.encode("challenge", MAX_BYTES, 1, out -> {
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
        return ProtocolFrames.decode("challenge", MAX_BYTES, bytes, 1, in -> new Response(uuid(in), in.readUTF(), bool(in)
                ? new Preview(uuid(in), uuid(in), in.readUTF(), new ChallengeArea(in.readUTF(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt()), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt(), in.readInt()) : null));
    }
}
