/*
 * Lets a server player read and change which provider profile and request profile a mind uses for
 * its AI requests. Both snapshot and mutateSelection first check view permission. Every result
 * past that check carries a fresh snapshot that buildSnapshot assembles from the hive and
 * multi-mind world data and the profile catalog. A change passes ordered checks (archive state,
 * edit permission, id syntax, catalog presence, provider completeness) and ends in a
 * revision-guarded write. So a client must send the revision it last saw, and re-read after a
 * STALE_REVISION answer.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.MindAIIndependentProviderRules;
import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads and changes the AI provider and request profile selected for a mind,
 * checking view and edit permissions and the archive state first.
 */
public final class MindAIProfileSelectionService {

    /**
     * Accepted ids are 1 to 64 characters drawn from ASCII letters, digits, dot, underscore and
     * hyphen. The pattern is used with matches(), so the whole id must fit: "a b" or a
     * 65-character id fails.
     */
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    private MindAIProfileSelectionService() {
    }

    /**
     * Maps null to the empty string and trims surrounding whitespace, so " fast " becomes "fast".
     * The empty result means no profile is selected.
     */
    public static String normalizeProfileId(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A null input is invalid. An input that trims to empty is valid because it stands for
     * clearing that half of the selection. Any other value must fully match PROFILE_ID after
     * trimming.
     */
    public static boolean isValidProfileId(String value) {
        if (value == null) {
            return false;
        }
        String normalized = normalizeProfileId(value);
        return normalized.isEmpty() || PROFILE_ID.matcher(normalized).matches();
    }

    /** Returns a snapshot only when the viewer may view the mind. */
    public static MindAIProfileSnapshot snapshot(ServerPlayer viewer, UUID mindId) {
        // Null, rather than an empty snapshot, is what a caller gets for a mind the viewer may not
        // see.
        if (!MindAIProfilePermissionService.canView(viewer, mindId)) {
            return null;
        }
        return buildSnapshot(viewer, mindId);
    }

    public static MindAIProfileMutationResult mutateSelection(ServerPlayer actor, UUID mindId,
                                                              String providerProfileId, String requestProfileId,
                                                              long expectedRevision) {
        // Malformed calls get no snapshot at all, and a negative expected revision is refused
        // outright.
        if (actor == null || mindId == null || expectedRevision < 0) {
            return MindAIProfileMutationResult.of(MindAIProfileMutationResult.Reason.INVALID_REQUEST);
        }
        // A mind the actor cannot view is reported as not found and without a snapshot, so the
        // answer does not reveal that the mind exists.
        if (!MindAIProfilePermissionService.canView(actor, mindId)) {
            return MindAIProfileMutationResult.of(MindAIProfileMutationResult.Reason.MIND_NOT_FOUND);
        }

        ServerLevel overworld = actor.m_284548_().m_7654_().m_129783_();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        // The archive check comes before the edit check, so an archived mind reports ARCHIVED_MIND
        // even to a player who could not edit it anyway.
        if (multi.isArchived(mindId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(actor, mindId));
        }
        if (!MindAIProfilePermissionService.canEdit(actor, mindId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(actor, mindId));
        }

        String providerId = normalizeProfileId(providerProfileId);
        String requestId = normalizeProfileId(requestProfileId);
        // The raw arguments are validated, not the normalized ones, so a null id is rejected even
        // though normalizing would have turned it into the empty clear value.
        if (!isValidProfileId(providerProfileId) || !isValidProfileId(requestProfileId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.INVALID_REQUEST,
                    buildSnapshot(actor, mindId));
        }
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        // Empty ids skip the lookup because they clear that half of the selection. A nonempty id
        // must name a profile that the current catalog holds.
        if ((!providerId.isEmpty() && catalog.providerProfile(providerId) == null)
                || (!requestId.isEmpty() && catalog.requestProfile(requestId) == null)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.PROFILE_NOT_FOUND,
                    buildSnapshot(actor, mindId));
        }
        // Provider selection must resolve to a complete independent provider.
        if (!providerId.isEmpty() && !MindAIIndependentProviderRules.isComplete(
                catalog.providerProfile(providerId))) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.PROFILE_NOT_FOUND,
                    buildSnapshot(actor, mindId));
        }

        HiveWorldData hive = HiveWorldData.get(overworld);
        // The revision is compared here for a cheap early answer and again inside
        // trySetMindAIRoutingSelection, which gets the same expected revision. Example: the client
        // read revision 7 and another edit moved it to 8, so a request carrying 7 is answered
        // STALE_REVISION.
        long currentRevision = hive.getMindAIRoutingRevision(mindId);
        if (currentRevision != expectedRevision) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId));
        }
        // Both halves are written together, and an empty id stores an empty selection for that
        // half.
        MindAIRoutingSelection selection = new MindAIRoutingSelection(providerId, requestId);
        // A false return means the revision moved between the check above and the write, so it is
        // reported as STALE_REVISION as well.
        if (!hive.trySetMindAIRoutingSelection(mindId, selection, expectedRevision)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId));
        }
        // The success snapshot is rebuilt after the write, so it carries the new revision that the
        // client must send next time.
        return MindAIProfileMutationResult.ok(buildSnapshot(actor, mindId));
    }

    /**
     * Assembles the view from world data and the live catalog. It makes no view check of its own,
     * so callers must have confirmed view access first.
     */
    private static MindAIProfileSnapshot buildSnapshot(ServerPlayer viewer, UUID mindId) {
        ServerLevel overworld = viewer.m_284548_().m_7654_().m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        boolean archived = multi.isArchived(mindId);
        boolean editable = !archived && MindAIProfilePermissionService.canEdit(viewer, mindId);
        MindAIRoutingSelection selection = hive.getMindAIRoutingSelection(mindId);
        // A missing selection, or a stored id that no longer passes the syntax rule, is shown as
        // empty instead of being passed on.
        String providerId = selection == null ? "" : normalizeProfileId(selection.providerProfileId());
        String requestId = selection == null ? "" : normalizeProfileId(selection.requestProfileId());
        if (!isValidProfileId(providerId)) {
            providerId = "";
        }
        if (!isValidProfileId(requestId)) {
            requestId = "";
        }

        // Info lookups fall back to blank records, so a selected id that the catalog has since
        // dropped still yields a non-null snapshot.
        MindAIProviderProfilePublicInfo providerInfo = providerId.isEmpty()
                ? new MindAIProviderProfilePublicInfo("", "")
                : safeProviderInfo(catalog, providerId);
        MindAIRequestProfilePublicInfo requestInfo = requestId.isEmpty()
                ? new MindAIRequestProfilePublicInfo("", 0)
                : safeRequestInfo(catalog, requestId);
        // Option lists are filled only for editors. A viewer who cannot edit, or any viewer of an
        // archived mind, gets empty maps.
        Map<String, MindAIProviderProfilePublicInfo> providerOptions = editable
                ? safeProviderOptions(catalog) : Map.of();
        Map<String, MindAIRequestProfilePublicInfo> requestOptions = editable
                ? safeRequestOptions(catalog) : Map.of();
        // HYBRID is used when the config entry is absent.
        MindAIProfilePermissionMode permissionMode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE == null
                ? MindAIProfilePermissionMode.HYBRID
                : MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        return new MindAIProfileSnapshot(
                mindId,
                hive.getMindName(mindId),
                archived,
                editable,
                permissionMode,
                hive.getMindAIRoutingRevision(mindId),
                editable ? providerId : "",
                editable ? requestId : "",
                providerInfo,
                requestInfo,
                providerOptions,
                requestOptions,
                AIClient.providerReadinessView(mindId));
    }

    private static MindAIProviderProfilePublicInfo safeProviderInfo(
            MindAIRoutingProfileCatalog catalog, String profileId) {
        MindAIProviderProfilePublicInfo info = catalog.providerPublicInfo(profileId);
        return info == null ? new MindAIProviderProfilePublicInfo("", "") : info;
    }

    private static MindAIRequestProfilePublicInfo safeRequestInfo(
            MindAIRoutingProfileCatalog catalog, String profileId) {
        MindAIRequestProfilePublicInfo info = catalog.requestPublicInfo(profileId);
        return info == null ? new MindAIRequestProfilePublicInfo("", 0) : info;
    }

    /** Only complete independent providers are offered as options. */
    private static Map<String, MindAIProviderProfilePublicInfo> safeProviderOptions(
            MindAIRoutingProfileCatalog catalog) {
        // Applies the same completeness rule as mutateSelection, so every offered provider passes
        // that check while the catalog stays unchanged. The result is an unmodifiable copy.
        Map<String, MindAIProviderProfilePublicInfo> result = new LinkedHashMap<>();
        for (String profileId : catalog.providerProfiles().keySet()) {
            if (MindAIIndependentProviderRules.isComplete(catalog.providerProfile(profileId))) {
                result.put(profileId, safeProviderInfo(catalog, profileId));
            }
        }
        return Map.copyOf(result);
    }

    private static Map<String, MindAIRequestProfilePublicInfo> safeRequestOptions(
            MindAIRoutingProfileCatalog catalog) {
        Map<String, MindAIRequestProfilePublicInfo> result = new LinkedHashMap<>();
        // Every request profile is offered, because no completeness rule applies to request
        // profiles.
        for (String profileId : catalog.requestProfiles().keySet()) {
            result.put(profileId, safeRequestInfo(catalog, profileId));
        }
        return Map.copyOf(result);
    }
}
