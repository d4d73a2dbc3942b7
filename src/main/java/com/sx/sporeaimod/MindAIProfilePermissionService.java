/*
 * Who may see and change a mind's AI profile. Operators and the world's host always may; the
 * mind's own players (whose active mind it is) and the players on MultiMindConfig's allowlist may
 * see it, and may change it as far as the permission mode lets them. A mind the world does not
 * know, or a null argument, is refused.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindAIProfilePermissionService {
    private MindAIProfilePermissionService() {}

    public static boolean canView(ServerPlayer player, UUID mind) {
        return player != null && mind != null && hive(player).peekMindName(mind) != null
                && (privileged(player) || own(player, mind) || listed(player));
    }

    public static boolean canEdit(ServerPlayer player, UUID mind) {
        if (!canView(player, mind)) return false;
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE == null
                ? MindAIProfilePermissionMode.HYBRID : MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        return privileged(player) || switch (mode) {
            case HYBRID -> own(player, mind) || listed(player);
            case GLOBAL_ALLOWLIST -> listed(player);
            case PER_MIND_ALLOWLIST -> own(player, mind);
            case OP_ONLY -> false;
        };
    }

    private static HiveWorldData hive(ServerPlayer player) {
        return HiveWorldData.get(player.f_8924_.m_129783_());
    }

    static boolean privileged(ServerPlayer player) {
        GameProfile host = player.f_8924_.m_236731_();
        return player.m_20310_(2) || host != null && host.getId().equals(player.m_20148_());
    }

    private static boolean own(ServerPlayer player, UUID mind) {
        return mind.equals(hive(player).getActiveMind(player.m_20148_()));
    }

    private static boolean listed(ServerPlayer player) {
        String name = player.m_36316_().getName();
        return Arrays.stream(MultiMindConfig.AI_PROFILE_ALLOWLIST.get().split(","))
                .anyMatch(entry -> entry.trim().equalsIgnoreCase(name));
    }
}
