/*
 * The hive's saved data of a world, kept in the overworld's storage as
 * <world>/data/spore_ai_hive.dat. It holds one compound per known mind under "Minds" and one per
 * player under "Players", each keyed by the id as text, plus the ids "CurrentFavored" and
 * "FirstMaster". A mind's compound may hold Name, Points (nutrient points, may be negative),
 * Favored (player id), Primary, PermanentlyDead, HibernationUntil (game tick), MetaState (3 while
 * in the cocoon, 4 in human form), Dormant, TrackedProto, NativeRecovery, Body (id of its
 * registered body), BodyMissing, Deaths, AIRouting (the AI routing selection: Provider and Request
 * profile ids), AIRoutingRevision, Location (its body's last place: Dimension, X, Y, Z), Cocoon (id
 * of its cocoon), CocoonHatchTick, SacrificedTotem, SacrificedStar, SacrificedDragonEgg, Rescued and
 * Affection (its affection per player id); a player's compound holds ActiveMind (mind id) and Points
 * (the player's private points). An absent value reads as zero, false or null. Minds come into
 * being in other parts of the mod; the compounds are written back as they were read. A mind's
 * challenge expense account is its compound's Expenses (a ChallengeExpenseLedger's tag) and
 * ExpensesOpen; reserving and settling move the mind's Points with the ledger. A mind's RespawnAt is
 * the game tick of a respawn under way; while it is absent there is none.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class HiveWorldData extends SavedData {
    private static final String NAME = "spore_ai_hive";
    /** TreeMaps keep ids sorted, so the written tag lists them in a stable order. */
    private final Map<UUID, CompoundTag> minds = new TreeMap<>();
    private final Map<UUID, CompoundTag> players = new TreeMap<>();
    private UUID currentFavored;
    private UUID firstMaster;

    /** Called with the overworld: the hive's data is world-wide. */
    public static HiveWorldData get(ServerLevel level) {
        return level.m_8895_().m_164861_(HiveWorldData::load, HiveWorldData::new, NAME);
    }

    public static HiveWorldData load(CompoundTag tag) {
        var data = new HiveWorldData();
        read(tag.m_128469_("Minds"), data.minds);
        read(tag.m_128469_("Players"), data.players);
        data.currentFavored = id(tag, "CurrentFavored");
        data.firstMaster = id(tag, "FirstMaster");
        return data;
    }

    private static void read(CompoundTag tag, Map<UUID, CompoundTag> into) {
        for (String key : tag.m_128431_())
            into.put(UUID.fromString(key), tag.m_128469_(key));
    }

    private CompoundTag mind(UUID mind) {
        return minds.getOrDefault(mind, new CompoundTag());
    }

    private static UUID id(CompoundTag tag, String key) {
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }

    /** The mind the player has active, or null when the player has none. */
    public UUID getActiveMind(UUID player) {
        return id(players.getOrDefault(player, new CompoundTag()), "ActiveMind");
    }

    public Set<UUID> getKnownMindIds() {
        return minds.keySet().stream().collect(Collectors.toUnmodifiableSet());
    }

    /** The stored name, or the short id when the mind has no name. */
    public String getMindName(UUID mind) {
        String name = mind(mind).m_128461_("Name");
        return name.isBlank() ? MindIdentityManager.shortId(mind) : name;
    }

    /** The stored name, or null for a mind the world does not know; unlike getMindName, adds nothing. */
    public String peekMindName(UUID mind) {
        CompoundTag tag = minds.get(mind);
        return tag == null ? null : tag.m_128461_("Name");
    }

    public int getDeathCount(UUID mind) { return mind(mind).m_128451_("Deaths"); }

    /** The mind's AI routing selection, or null while none was saved. */
    public MindAIRoutingSelection getMindAIRoutingSelection(UUID mind) {
        CompoundTag tag = mind(mind);
        if (!tag.m_128431_().contains("AIRouting")) return null;
        CompoundTag routing = tag.m_128469_("AIRouting");
        return new MindAIRoutingSelection(routing.m_128461_("Provider"), routing.m_128461_("Request"));
    }

    /** Counts the saved changes of the mind's AI routing selection. */
    public long getMindAIRoutingRevision(UUID mind) { return mind(mind).m_128454_("AIRoutingRevision"); }

    /** Saves the selection only over the revision it was read at, for a known mind, and counts it. */
    public boolean trySetMindAIRoutingSelection(UUID mind, MindAIRoutingSelection selection, long expectedRevision) {
        CompoundTag tag = minds.get(mind);
        if (tag == null || tag.m_128454_("AIRoutingRevision") != expectedRevision) return false;
        CompoundTag routing = new CompoundTag();
        routing.m_128359_("Provider", selection.providerProfileId());
        routing.m_128359_("Request", selection.requestProfileId());
        tag.m_128365_("AIRouting", routing);
        tag.m_128356_("AIRoutingRevision", expectedRevision + 1);
        m_77762_();
        return true;
    }

    public int getMindInfectionPoints(UUID mind) { return mind(mind).m_128451_("Points"); }

    /** Sets a known mind's points; an unknown mind is left alone. */
    public void setMindInfectionPoints(UUID mind, int points) { change(mind, tag -> tag.m_128405_("Points", points)); }

    public int getPlayerPoints(UUID player) { return players.getOrDefault(player, new CompoundTag()).m_128451_("Points"); }

    public void setPlayerPoints(UUID player, int points) {
        players.computeIfAbsent(player, id -> new CompoundTag()).m_128405_("Points", points);
        m_77762_();
    }

    public UUID getFavoredPlayer(UUID mind) { return id(mind(mind), "Favored"); }

    public boolean isPrimaryMind(UUID mind) { return mind(mind).m_128471_("Primary"); }

    public UUID getCurrentFavored() { return currentFavored; }

    public UUID getFirstMaster() { return firstMaster; }

    public boolean isPermanentlyDead(UUID mind) { return mind(mind).m_128471_("PermanentlyDead"); }

    public long getHibernationUntil(UUID mind) { return mind(mind).m_128454_("HibernationUntil"); }

    public int getMetaState(UUID mind) { return mind(mind).m_128451_("MetaState"); }

    public void setMetaState(UUID mind, int state) { change(mind, tag -> tag.m_128405_("MetaState", state)); }

    public boolean isMindGirlDormant(UUID mind) { return mind(mind).m_128471_("Dormant"); }

    public boolean hasTrackedProto(UUID mind) { return mind(mind).m_128471_("TrackedProto"); }

    public boolean isNativeRecoveryActive(UUID mind) { return mind(mind).m_128471_("NativeRecovery"); }

    /** Where a mind's body was last seen. */
    public record MindLocation(String dimension, int x, int y, int z) {}

    public MindLocation getLastKnownMindLocation(UUID mind) {
        if (!mind(mind).m_128431_().contains("Location")) return null;
        CompoundTag at = mind(mind).m_128469_("Location");
        return new MindLocation(at.m_128461_("Dimension"), at.m_128451_("X"), at.m_128451_("Y"), at.m_128451_("Z"));
    }

    public UUID getCocoonEntityId(UUID mind) { return id(mind(mind), "Cocoon"); }

    public long getCocoonHatchTick(UUID mind) { return mind(mind).m_128454_("CocoonHatchTick"); }

    public boolean hasSacrificedTotem(UUID mind) { return mind(mind).m_128471_("SacrificedTotem"); }

    public boolean hasSacrificedStar(UUID mind) { return mind(mind).m_128471_("SacrificedStar"); }

    public boolean hasSacrificedDragonEgg(UUID mind) { return mind(mind).m_128471_("SacrificedDragonEgg"); }

    public boolean hasRescued(UUID mind) { return mind(mind).m_128471_("Rescued"); }

    /** Marks a sacrifice (SacrificedTotem, SacrificedStar or SacrificedDragonEgg) of a known mind; false when made before. */
    public boolean markSacrificed(UUID mind, String key) {
        CompoundTag tag = minds.get(mind);
        if (tag == null || tag.m_128471_(key)) return false;
        tag.m_128379_(key, true);
        m_77762_();
        return true;
    }

    /** The mind's affection for the player, or initial while it has none stored. */
    public int getStoredAffection(UUID mind, UUID player, int initial) {
        CompoundTag affection = mind(mind).m_128469_("Affection");
        return affection.m_128431_().contains(player.toString()) ? affection.m_128451_(player.toString()) : initial;
    }

    public UUID getKnownMindBodyId(UUID mind) { return id(mind(mind), "Body"); }

    /** Makes the entity a known mind's registered body: its tracked proto, found where it stands. */
    public void linkMindBody(UUID mind, Entity body) {
        change(mind, tag -> {
            tag.m_128362_("Body", body.m_20148_());
            tag.m_128379_("TrackedProto", true);
            tag.m_128379_("BodyMissing", false);
        });
        rememberMindLocation(mind, body);
    }

    public void rememberMindLocation(UUID mind, Entity body) {
        CompoundTag at = new CompoundTag();
        at.m_128359_("Dimension", body.m_9236_().m_46472_().m_135782_().toString());
        at.m_128405_("X", body.m_20183_().m_123341_());
        at.m_128405_("Y", body.m_20183_().m_123342_());
        at.m_128405_("Z", body.m_20183_().m_123343_());
        change(mind, tag -> tag.m_128365_("Location", at));
    }

    public boolean isBodyMissingSuspected(UUID mind) { return mind(mind).m_128471_("BodyMissing"); }

    public void setBodyMissingSuspected(UUID mind, boolean suspected) { change(mind, tag -> tag.m_128379_("BodyMissing", suspected)); }

    public void setMindGirlDormant(UUID mind, boolean dormant) { change(mind, tag -> tag.m_128379_("Dormant", dormant)); }

    public long getRespawnAt(UUID mind) { return mind(mind).m_128441_("RespawnAt") ? mind(mind).m_128454_("RespawnAt") : -1L; }

    /** Edits a known mind's compound and marks the data changed; an unknown mind is left alone. */
    private void change(UUID mind, Consumer<CompoundTag> edit) {
        CompoundTag tag = minds.get(mind);
        if (tag == null) return;
        edit.accept(tag);
        m_77762_();
    }

    /**
     * An archived mind's body is ARCHIVED whatever else is stored; then a body suspected missing
     * wins over the cocoon (meta state 3, TRANSFORMING), which wins over a registered body.
     */
    public MindBodyLifecycleRules.State bodyState(UUID mind, boolean archived) {
        CompoundTag tag = mind(mind);
        if (archived) return MindBodyLifecycleRules.State.ARCHIVED;
        if (tag.m_128471_("BodyMissing")) return MindBodyLifecycleRules.State.UNVERIFIED_MISSING;
        if (tag.m_128451_("MetaState") == 3) return MindBodyLifecycleRules.State.TRANSFORMING;
        return tag.m_128403_("Body") ? MindBodyLifecycleRules.State.REGISTERED : MindBodyLifecycleRules.State.UNREGISTERED;
    }

    public Optional<ChallengeExpenseLedger> readChallengeExpenses(MinecraftServer server, UUID mind) {
        return ChallengeExpenseLedger.read(mind(mind).m_128469_("Expenses"));
    }

    /**
     * Opens a known mind's account for the session: again for the session that holds it open, or
     * anew, without receipts, when the mind has none or the last one is closed and settled.
     */
    public boolean openChallengeExpenses(MinecraftServer server, UUID mind, UUID session, UUID player) {
        CompoundTag tag = minds.get(mind);
        var current = readChallengeExpenses(server, mind);
        boolean same = current.isPresent() && current.get().sessionId().equals(session)
                && current.get().playerId().equals(player);
        if (tag == null || tag.m_128471_("ExpensesOpen")) return tag != null && same;
        if (current.isPresent() && current.get().sessionId().equals(session) || !challengeExpensesAllowIdentityChange(mind))
            return false;
        tag.m_128365_("Expenses", new ChallengeExpenseLedger(session, player, mind, Map.of()).save());
        tag.m_128379_("ExpensesOpen", true);
        m_77762_();
        return true;
    }

    /** Closes the account the session holds; true as well when it is closed already. */
    public boolean closeChallengeExpenses(MinecraftServer server, UUID mind, UUID session, UUID player) {
        var current = readChallengeExpenses(server, mind);
        if (current.isEmpty() || !current.get().sessionId().equals(session) || !current.get().playerId().equals(player))
            return false;
        minds.get(mind).m_128379_("ExpensesOpen", false);
        m_77762_();
        return true;
    }

    /** Reserves the unit's cost from its mind's points on the open account; points below zero buy nothing. */
    public ChallengeExpenseLedger.Status reserveChallengeExpense(MinecraftServer server, ChallengeUnitIdentity unit, int cost) {
        var current = readChallengeExpenses(server, unit.mindId());
        int points = getMindInfectionPoints(unit.mindId());
        if (current.isEmpty() || !mind(unit.mindId()).m_128471_("ExpensesOpen")) return ChallengeExpenseLedger.Status.DENIED;
        if (points < 0) return ChallengeExpenseLedger.Status.NO_FUNDS;
        return apply(unit.mindId(), current.get().reserve(unit, cost, points));
    }

    /** Settles the unit's receipt, open account or closed: spent when inserted, else credited back. */
    public ChallengeExpenseLedger.Status settleChallengeExpense(MinecraftServer server, ChallengeUnitIdentity unit, boolean inserted) {
        var current = readChallengeExpenses(server, unit.mindId());
        int points = getMindInfectionPoints(unit.mindId());
        if (current.isEmpty() || points < 0) return ChallengeExpenseLedger.Status.DENIED;
        return apply(unit.mindId(), current.get().settle(unit, inserted, points));
    }

    private ChallengeExpenseLedger.Status apply(UUID mind, ChallengeExpenseLedger.Result result) {
        minds.get(mind).m_128365_("Expenses", result.ledger().save());
        setMindInfectionPoints(mind, result.balance());
        return result.status();
    }

    /** True when the mind has no account, or a closed one with no receipt still reserved or owed. */
    public boolean challengeExpensesAllowIdentityChange(UUID mind) {
        return !mind(mind).m_128471_("ExpensesOpen") && readChallengeExpenses(null, mind)
                .map(ledger -> ledger.receipts().values().stream().noneMatch(r -> r.outcome() == ChallengeExpenseLedger.Outcome.RESERVED
                        || r.outcome() == ChallengeExpenseLedger.Outcome.REFUND_DUE)).orElse(true);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Minds", write(minds));
        tag.m_128365_("Players", write(players));
        if (currentFavored != null) tag.m_128362_("CurrentFavored", currentFavored);
        if (firstMaster != null) tag.m_128362_("FirstMaster", firstMaster);
        return tag;
    }

    private static CompoundTag write(Map<UUID, CompoundTag> entries) {
        var tag = new CompoundTag();
        entries.forEach((id, entry) -> tag.m_128365_(id.toString(), entry));
        return tag;
    }
}
