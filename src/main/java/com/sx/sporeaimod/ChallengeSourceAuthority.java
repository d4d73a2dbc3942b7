/*
 * Decides whether a player may spend from a given mind and returns the first failing Status, or
 * ALLOWED once every check passes. The player checks come first and read no world data. Then the
 * hive and multi-mind data of the level from the player's f_8924_ are checked in a fixed order:
 * binding, known mind, favored player or operator, body state and lifecycle.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Rechecks the server-side link between a player and the mind that a challenge spends from. */
public final class ChallengeSourceAuthority {
    public enum Status {
        ALLOWED, PLAYER_UNAVAILABLE, NO_SOURCE, WRONG_SOURCE, FORBIDDEN, SOURCE_UNAVAILABLE
    }
    private ChallengeSourceAuthority() {}

    public static Status check(ServerPlayer player, UUID expectedMind) {
        // Any of these player preconditions failing gives PLAYER_UNAVAILABLE. This includes the
        // player list mapping the player's UUID to a different instance.
        if (player == null || player.f_8924_ == null || !player.f_8924_.m_18695_()
            || player.f_8924_.m_129783_() == null
            || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
            || !player.m_6084_() || player.m_5833_()) return Status.PLAYER_UNAVAILABLE;
        ServerLevel level = player.f_8924_.m_129783_();
        HiveWorldData hive = HiveWorldData.get(level);
        MultiMindWorldData multi = MultiMindWorldData.get(level);
        UUID bound = hive.getActiveMind(player.m_20148_());
        // A null expected mind, no bound mind and a disconnected flag all collapse to NO_SOURCE. A
        // binding to some other mind is caught on the next line.
        if (expectedMind == null || bound == null || multi.isPlayerDisconnected(player.m_20148_())) return Status.NO_SOURCE;
        if (!expectedMind.equals(bound)) return Status.WRONG_SOURCE;
        if (!hive.getKnownMindIds().contains(bound)) return Status.SOURCE_UNAVAILABLE;
        UUID favored = hive.getFavoredPlayer(bound);
        // Only a primary mind without its own favored player falls back, first to the current
        // favored player and then to the first master. Other minds keep null, so only operators
        // pass the next check.
        if (favored == null && hive.isPrimaryMind(bound))
            favored = hive.getCurrentFavored() != null ? hive.getCurrentFavored() : hive.getFirstMaster();
        GameProfile owner = player.f_8924_.m_236731_();
        // Operator here means passing m_20310_(2) or having the same id as the GameProfile
        // returned by m_236731_.
        boolean operator = player.m_20310_(2)
            || (owner != null && owner.getId().equals(player.m_20148_()));
        if (!operator && !player.m_20148_().equals(favored)) return Status.FORBIDDEN;
        boolean archived = multi.isArchived(bound);
        if (!MindBodyLifecycleRules.canDeclare(hive.bodyState(bound, archived))) return Status.SOURCE_UNAVAILABLE;
        // The first argument is always true. Meta state 4 and a hibernation end later than the
        // level's m_46467_ value go in as flags, and a false result maps to SOURCE_UNAVAILABLE.
        return MindLifecycleRules.canExecuteWorldActions(
            true, archived, hive.isPermanentlyDead(bound),
            hive.getHibernationUntil(bound) > level.m_46467_(),
            hive.getMetaState(bound) == 4,
            hive.isMindGirlDormant(bound), hive.hasTrackedProto(bound))
            ? Status.ALLOWED : Status.SOURCE_UNAVAILABLE;
    }
}
