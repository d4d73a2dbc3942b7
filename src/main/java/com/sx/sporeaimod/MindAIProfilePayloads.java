/*
 * Defines the network payloads for viewing and changing a mind's AI profile: a request by mind
 * UUID, a sync reply with the current selection, option lists and readiness, a set message with
 * chosen profile ids and an expected revision, and a result with a success flag and reason code.
 * Each record cleans its fields in its compact constructor, turning null strings into empty ones
 * and clamping some negative numbers. Each record's buffer constructor and write method then
 * handle the same fields in the same order with the same length bounds. fromSnapshot turns a
 * MindAIProfileSnapshot into a sync payload with options sorted for display.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MindAIProfilePayloads {
    /**
     * Upper bound on options per list, applied when a sync payload is built (boundedCopy), when it
     * is written and when it is read (readOptionCount).
     */
    public static final int MAX_OPTIONS = 256;
    private static final int MAX_NAME = 128;
    private static final int MAX_MODE = 32;
    private static final int MAX_REASON = 32;

    private MindAIProfilePayloads() {
    }

    /**
     * One selectable provider profile; the id is bounded at 64 characters, both names at MAX_NAME.
     */
    public record ProviderOption(String profileId, String displayName, String publicModelName) {
        public ProviderOption {
            profileId = safe(profileId);
            displayName = safe(displayName);
            publicModelName = safe(publicModelName);
        }

        /**
         * Reads fields in the exact order write emits them; a change to one must be mirrored in
         * the other or every later field is misread.
         */
        ProviderOption(FriendlyByteBuf buf) {
            this(buf.m_130136_(64),
                    buf.m_130136_(MAX_NAME),
                    buf.m_130136_(MAX_NAME));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(profileId, 64);
            buf.m_130072_(displayName, MAX_NAME);
            buf.m_130072_(publicModelName, MAX_NAME);
        }
    }

    /**
     * One selectable request profile; a negative output-token cap is stored as 0, so -5 becomes 0.
     */
    public record RequestOption(String profileId, String displayName, int maxOutputTokensCap) {
        public RequestOption {
            profileId = safe(profileId);
            displayName = safe(displayName);
            maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
        }

        /**
         * The cap is read by m_130242_, pairing with m_130130_ in write.
         */
        RequestOption(FriendlyByteBuf buf) {
            this(buf.m_130136_(64),
                    buf.m_130136_(MAX_NAME),
                    buf.m_130242_());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(profileId, 64);
            buf.m_130072_(displayName, MAX_NAME);
            buf.m_130130_(maxOutputTokensCap);
        }
    }

    /**
     * Carries the mind UUID as text, bounded at 36 characters, the length of a UUID's standard
     * string form.
     */
    public record RequestMindAIProfilePayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RequestMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "request_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, RequestMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(RequestMindAIProfilePayload::write, RequestMindAIProfilePayload::new);

        public RequestMindAIProfilePayload {
            mindUuid = safe(mindUuid);
        }

        public RequestMindAIProfilePayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SyncMindAIProfilePayload(
            String mindUuid,
            String mindName,
            boolean archived,
            boolean editable,
            String permissionMode,
            long revision,
            String providerProfileId,
            String requestProfileId,
            String providerDisplayName,
            String providerPublicModelName,
            String requestDisplayName,
            int requestMaxOutputTokensCap,
            List<ProviderOption> providerOptions,
            List<RequestOption> requestOptions,
            MindAIReadinessView readiness) implements CustomPacketPayload {
        public static final Type<SyncMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "sync_mind_ai_profile_v2"));
        public static final StreamCodec<FriendlyByteBuf, SyncMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncMindAIProfilePayload::write, SyncMindAIProfilePayload::new);

        /**
         * Substitutes a default readiness of false, false and "UNAVAILABLE" when none is given, so
         * write can always read its three fields. A negative revision or cap becomes 0, and both
         * option lists become immutable copies of at most MAX_OPTIONS entries.
         */
        public SyncMindAIProfilePayload {
            readiness = readiness == null
                    ? new MindAIReadinessView(false, false, "UNAVAILABLE")
                    : readiness;
            mindUuid = safe(mindUuid);
            mindName = safe(mindName);
            permissionMode = safe(permissionMode);
            revision = Math.max(0L, revision);
            providerProfileId = safe(providerProfileId);
            requestProfileId = safe(requestProfileId);
            providerDisplayName = safe(providerDisplayName);
            providerPublicModelName = safe(providerPublicModelName);
            requestDisplayName = safe(requestDisplayName);
            requestMaxOutputTokensCap = Math.max(0, requestMaxOutputTokensCap);
            providerOptions = boundedCopy(providerOptions);
            requestOptions = boundedCopy(requestOptions);
        }

        /**
         * This argument order is the wire format: mind strings and flags, permission mode,
         * revision, the selected profiles and their details, the two option lists each prefixed by
         * a count, then the readiness flags and configuration string.
         */
        public SyncMindAIProfilePayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36),
                    buf.m_130136_(MAX_NAME),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130136_(MAX_MODE),
                    buf.m_130258_(),
                    buf.m_130136_(64),
                    buf.m_130136_(64),
                    buf.m_130136_(MAX_NAME),
                    buf.m_130136_(MAX_NAME),
                    buf.m_130136_(MAX_NAME),
                    buf.m_130242_(),
                    readProviderOptions(buf),
                    readRequestOptions(buf),
                    new MindAIReadinessView(
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.m_130136_(MAX_REASON)));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130072_(mindName, MAX_NAME);
            buf.writeBoolean(archived);
            buf.writeBoolean(editable);
            buf.m_130072_(permissionMode, MAX_MODE);
            buf.m_130103_(revision);
            buf.m_130072_(providerProfileId, 64);
            buf.m_130072_(requestProfileId, 64);
            buf.m_130072_(providerDisplayName, MAX_NAME);
            buf.m_130072_(providerPublicModelName, MAX_NAME);
            buf.m_130072_(requestDisplayName, MAX_NAME);
            buf.m_130130_(requestMaxOutputTokensCap);
            // Both lists were already bounded by the constructor, so the cap in the writers only
            // matters for lists that did not pass through it.
            writeProviderOptions(buf, providerOptions);
            writeRequestOptions(buf, requestOptions);
            // Readiness goes last as two flags and a string, read back in the same order into a
            // new MindAIReadinessView.
            buf.writeBoolean(readiness.aiEnabled());
            buf.writeBoolean(readiness.independent());
            buf.m_130072_(readiness.configuration(), MAX_REASON);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client choice of provider and request profile ids for a mind, plus an expected revision;
     * unlike the sync revision, this one is not clamped to zero.
     */
    public record SetMindAIProfilePayload(
            String mindUuid,
            String providerProfileId,
            String requestProfileId,
            long expectedRevision) implements CustomPacketPayload {
        public static final Type<SetMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "set_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, SetMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(SetMindAIProfilePayload::write, SetMindAIProfilePayload::new);

        public SetMindAIProfilePayload {
            mindUuid = safe(mindUuid);
            providerProfileId = safe(providerProfileId);
            requestProfileId = safe(requestProfileId);
        }

        public SetMindAIProfilePayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36),
                    buf.m_130136_(64),
                    buf.m_130136_(64),
                    buf.m_130258_());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130072_(providerProfileId, 64);
            buf.m_130072_(requestProfileId, 64);
            buf.m_130103_(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Outcome of a profile change for one mind; the reason code is bounded by MAX_REASON, 32
     * characters.
     */
    public record MindAIProfileResultPayload(
            String mindUuid,
            boolean success,
            String reasonCode) implements CustomPacketPayload {
        public static final Type<MindAIProfileResultPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "mind_ai_profile_result"));
        public static final StreamCodec<FriendlyByteBuf, MindAIProfileResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec(MindAIProfileResultPayload::write, MindAIProfileResultPayload::new);

        public MindAIProfileResultPayload {
            mindUuid = safe(mindUuid);
            reasonCode = safe(reasonCode);
        }

        public MindAIProfileResultPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36),
                    buf.readBoolean(),
                    buf.m_130136_(MAX_REASON));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.writeBoolean(success);
            buf.m_130072_(reasonCode, MAX_REASON);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Returns null for a null snapshot. Options come from the snapshot's maps keyed by profile id,
     * and sorting makes their order independent of map iteration: by display name ignoring case,
     * then by profile id. Example: ids "b" and "a" with names "Alpha" and "alpha" tie on name, so
     * "a" comes first.
     */
    public static SyncMindAIProfilePayload fromSnapshot(MindAIProfileSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        List<ProviderOption> providers = new ArrayList<>();
        for (var entry : snapshot.providerOptions().entrySet()) {
            MindAIProviderProfilePublicInfo info = entry.getValue();
            providers.add(new ProviderOption(
                    entry.getKey(),
                    info.displayName(),
                    info.publicModelName()));
        }
        // Sorting runs after construction, so null display names have already become empty strings
        // and the comparator never meets null.
        providers.sort(Comparator.comparing(ProviderOption::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ProviderOption::profileId));

        List<RequestOption> requests = new ArrayList<>();
        for (var entry : snapshot.requestOptions().entrySet()) {
            MindAIRequestProfilePublicInfo info = entry.getValue();
            requests.add(new RequestOption(
                    entry.getKey(),
                    info.displayName(),
                    info.maxOutputTokensCap()));
        }
        requests.sort(Comparator.comparing(RequestOption::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(RequestOption::profileId));

        // A null mind id is sent as an empty string, and the permission mode travels as its enum
        // constant name, bounded by MAX_MODE. With more than MAX_OPTIONS options, the constructor
        // drops those past the first 256 in sorted order.
        return new SyncMindAIProfilePayload(
                snapshot.mindId() == null ? "" : snapshot.mindId().toString(),
                snapshot.mindName(),
                snapshot.archived(),
                snapshot.editable(),
                snapshot.permissionMode().name(),
                snapshot.revision(),
                snapshot.providerProfileId(),
                snapshot.requestProfileId(),
                snapshot.providerInfo().displayName(),
                snapshot.providerInfo().publicModelName(),
                snapshot.requestInfo().displayName(),
                snapshot.requestInfo().maxOutputTokensCap(),
                providers,
                requests,
                snapshot.readiness());
    }

    /**
     * Reads a checked count, then that many options in write order, and returns an immutable list.
     */
    private static List<ProviderOption> readProviderOptions(FriendlyByteBuf buf) {
        int count = readOptionCount(buf);
        List<ProviderOption> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(new ProviderOption(buf));
        }
        return List.copyOf(result);
    }

    /**
     * Same pattern as readProviderOptions for request options.
     */
    private static List<RequestOption> readRequestOptions(FriendlyByteBuf buf) {
        int count = readOptionCount(buf);
        List<RequestOption> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(new RequestOption(buf));
        }
        return List.copyOf(result);
    }

    /**
     * Writes the count first, matching readOptionCount, and never more than MAX_OPTIONS entries,
     * so a reader never rejects the count this side sends.
     */
    private static void writeProviderOptions(FriendlyByteBuf buf, List<ProviderOption> options) {
        int count = Math.min(MAX_OPTIONS, options.size());
        buf.m_130130_(count);
        for (int index = 0; index < count; index++) {
            options.get(index).write(buf);
        }
    }

    private static void writeRequestOptions(FriendlyByteBuf buf, List<RequestOption> options) {
        int count = Math.min(MAX_OPTIONS, options.size());
        buf.m_130130_(count);
        for (int index = 0; index < count; index++) {
            options.get(index).write(buf);
        }
    }

    /**
     * Rejects a negative count or one above 256 with IllegalArgumentException before any list is
     * sized from it, so decoding stops on a bad count instead of allocating for it.
     */
    private static int readOptionCount(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_OPTIONS) {
            throw new IllegalArgumentException("AI profile option count out of range: " + count);
        }
        return count;
    }

    /**
     * Null and empty both give an empty immutable list; otherwise the first MAX_OPTIONS entries
     * are copied, so 300 options keep indexes 0 to 255. List.copyOf rejects null elements.
     */
    private static <T> List<T> boundedCopy(List<T> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        return List.copyOf(values.subList(0, Math.min(MAX_OPTIONS, values.size())));
    }

    /**
     * Null becomes the empty string, so every string field can be written without a null check.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
