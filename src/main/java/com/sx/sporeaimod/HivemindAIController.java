/*
 * The hive mind's controller on the server. At the end of each server tick it polls the health
 * of every online player with an active mind, so that the mind can speak about its player's low
 * health (MindLocalEventFeedback).
 *
 * While AI mode is off it also answers its player's requests (OfflineItemRequests). A request
 * goes ahead only for the player's active mind, let through by OfflineItemRequests.admit and, but
 * for an eclosion, allowed to act by MindActionAuthority. The mind then pays the cost per thing
 * asked for, from its nutrients first and the player's private points after
 * (ActionNutrientPayment), delivers in the world, gives back the cost of what it could not
 * deliver, and tells the player what came of it and what it charged (MindActionFeedbackService,
 * which also keeps it for the diagnostics). Costs are the Economy_Costs settings: per item, per
 * level of a buff or an enchantment, per helper or recall; a unit costs what
 * UnitNutrientCostService says, a calamity costCalamityBase. Units and calamities come in a ring
 * around the player, marked as the mind's, and a recall takes all of the mind's back. An
 * enchanter helper enchants the held item with one enchantment at level 1, chosen at random; a
 * sacrificer gives up the held totem, nether star or dragon egg for the mind's metamorphosis. An
 * eclosion is confirmed for a mind whose cocoon is due to hatch, and costs nothing.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.ToIntBiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    /** The mark of a unit a mind placed for its player, the mind's id, by which a recall finds it. */
    static final String UNIT_MIND = "spore_ai.offline.mind";
    /** How long a granted buff lasts, in ticks. */
    static final int BUFF_TICKS = 1200;
    /** The sacrifices a metamorphosis asks for, by item id, and the mind's flag each sets. */
    private static final Map<String, String> SACRIFICES = Map.of("minecraft:totem_of_undying", "SacrificedTotem",
            "minecraft:nether_star", "SacrificedStar", "minecraft:dragon_egg", "SacrificedDragonEgg");

    private HivemindAIController() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : List.copyOf(event.getServer().m_6846_().m_11314_())) {
            UUID mind = MindIdentityManager.resolveActiveMind(player);
            if (mind != null) MindLocalEventFeedback.pollHealth(player, mind);
        }
    }

    /**
     * Takes amount from the player's active mind, what its pool can't cover from the player's
     * private points; the rest, only when overdraft is allowed, leaves the mind in debt.
     */
    public static boolean tryDeductPoints(ServerPlayer player, int amount, boolean allowOverdraft) {
        UUID mind = MindIdentityManager.resolveActiveMind(player);
        if (mind == null || amount < 0) return false;
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        int pool = hive.getMindInfectionPoints(mind), own = hive.getPlayerPoints(player.m_20148_());
        int fromMind = Math.min(amount, Math.max(0, pool));
        int fromOwn = Math.min(amount - fromMind, Math.max(0, own));
        int debt = amount - fromMind - fromOwn;
        if (debt > 0 && !allowOverdraft) return false;
        hive.setMindInfectionPoints(mind, (int) Math.max(Integer.MIN_VALUE, (long) pool - fromMind - debt));
        hive.setPlayerPoints(player.m_20148_(), own - fromOwn);
        return true;
    }

    public static boolean requestOfflineItem(ServerPlayer player, ResourceLocation item, int count) {
        return deliver(player, MindActionFeedbackRules.Kind.ITEM, count, HiveConfig.COST_ITEM.get(), item, (mind, n) -> {
            ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(item), n);
            player.m_150109_().m_36054_(stack);
            return n - stack.m_41613_();
        });
    }

    public static boolean requestOfflineUnit(ServerPlayer player, OfflineUnitRequestRules.Request request) {
        return deliver(player, MindActionFeedbackRules.Kind.UNIT, request.count(),
                UnitNutrientCostService.cost(request.unit().toString()), request.unit(),
                (mind, n) -> place(player, mind, request.unit(), n));
    }

    public static boolean requestOfflineCalamity(ServerPlayer player, OfflineCalamityRequestRules.Request request) {
        return deliver(player, MindActionFeedbackRules.Kind.CALAMITY, 1, HiveConfig.COST_CALAMITY_BASE.get(),
                request.calamity(), (mind, n) -> place(player, mind, request.calamity(), n));
    }

    /** A buff at the level asked for, or the held item enchanted at it; each level is paid for. */
    public static boolean requestOfflineEffect(ServerPlayer player, OfflineEffectRequestRules.Request request) {
        if (request.kind() == OfflineEffectRequestRules.Kind.BUFF)
            return deliver(player, MindActionFeedbackRules.Kind.BUFF, request.level(), HiveConfig.COST_EFFECT.get(),
                    request.id(), (mind, n) -> player.m_7292_(new MobEffectInstance(
                            BuiltInRegistries.f_256974_.m_7745_(request.id()), BUFF_TICKS, n - 1)) ? n : 0);
        Enchantment enchantment = BuiltInRegistries.f_256876_.m_7745_(request.id());
        return deliver(player, MindActionFeedbackRules.Kind.ENCHANT, request.level(), HiveConfig.COST_EFFECT.get(),
                request.id(), (mind, n) -> enchant(player, enchantment, n));
    }

    public static boolean requestOfflineSupport(ServerPlayer player, OfflineSupportRequestRules.Kind kind) {
        int cost = HiveConfig.COST_SUPPORT.get();
        return switch (kind) {
            case ENCHANTER -> {
                List<Enchantment> all = BuiltInRegistries.f_256876_.m_6566_().stream()
                        .map(BuiltInRegistries.f_256876_::m_7745_).toList();
                yield deliver(player, MindActionFeedbackRules.Kind.HELPER, 1, cost, helper("enchanter"), (mind, n) ->
                        enchant(player, all.get(ThreadLocalRandom.current().nextInt(all.size())), 1));
            }
            case SACRIFICER -> deliver(player, MindActionFeedbackRules.Kind.HELPER, 1, cost, helper("sacrificer"),
                    (mind, n) -> {
                        ItemStack held = player.m_150109_().m_36056_();
                        String sacrifice = held.m_41619_() ? null
                                : SACRIFICES.get(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(held.m_41720_())));
                        if (sacrifice == null || !HiveWorldData.get(player.f_8924_.m_129783_()).markSacrificed(mind, sacrifice))
                            return 0;
                        held.m_41764_(held.m_41613_() - 1);
                        return 1;
                    });
            case RECALL -> deliver(player, MindActionFeedbackRules.Kind.RECALL, 1, cost, helper("recall"), (mind, n) -> {
                int recalled = 0;
                for (Entity unit : player.m_284548_().m_8583_()) {
                    CompoundTag data = unit.getPersistentData();
                    if (unit.m_6084_() && data.m_128403_(UNIT_MIND) && mind.equals(data.m_128342_(UNIT_MIND))) {
                        unit.m_146870_();
                        recalled++;
                    }
                }
                return Math.min(1, recalled);
            });
            default -> {
                player.m_213846_(Component.m_237115_("spore_ai.offline_support.help"));
                yield false;
            }
        };
    }

    /** Hatches the player's mind from its cocoon once the metamorphosis page counts no time left. */
    public static boolean confirmOfflineEclosion(ServerPlayer player) {
        UUID mind = admitted(player, MindActionFeedbackRules.Kind.ECLOSION);
        if (mind == null) return false;
        MetamorphosisProgressRules.View view = MetamorphosisProgressRules.view(
                MetamorphosisProgressServer.snapshot(player, UUID.randomUUID()).facts());
        if (!view.stage().equals("cocoon") || view.remainingSeconds() != 0) {
            MindActionFeedbackService.failed(player, mind, MindActionFeedbackRules.Kind.ECLOSION, view.stage(),
                    Component.m_237115_("spore_ai.guide.progress.stage." + view.stage()));
            return false;
        }
        HiveWorldData.get(player.f_8924_.m_129783_()).setMetaState(mind, 4);
        MindActionFeedbackService.completed(player, mind, MindActionFeedbackRules.Kind.ECLOSION, 1, 1,
                Component.m_237115_("spore_ai.guide.progress.stage.human"), 0);
        return true;
    }

    /** Places count units of the type in a ring around the player, each marked as the mind's; gives how many came. */
    private static int place(ServerPlayer player, UUID mind, ResourceLocation id, int count) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        int placed = 0;
        for (int i = 0; i < count && type != null; i++) {
            Entity unit = type.m_20615_(player.m_284548_());
            double angle = 2 * Math.PI * i / count;
            unit.m_7678_(player.m_20185_() + 2 * Math.cos(angle), player.m_20186_(), player.m_20189_() + 2 * Math.sin(angle), 0, 0);
            unit.getPersistentData().m_128362_(UNIT_MIND, mind);
            if (unit instanceof Mob mob) mob.m_21530_();
            if (player.m_284548_().m_7967_(unit)) placed++;
        }
        return placed;
    }

    private static int enchant(ServerPlayer player, Enchantment enchantment, int level) {
        ItemStack held = player.m_150109_().m_36056_();
        if (held.m_41619_()) return 0;
        held.m_41663_(enchantment, level);
        return level;
    }

    private static Component helper(String name) {
        return Component.m_237115_("spore_ai.action_feedback.helper." + name);
    }

    private static boolean deliver(ServerPlayer player, MindActionFeedbackRules.Kind kind, int requested, int unitCost,
                                   ResourceLocation what, ToIntBiFunction<UUID, Integer> delivery) {
        return deliver(player, kind, requested, unitCost, Component.m_237113_(what.toString()), delivery);
    }

    /**
     * Pays unitCost for each of the requested, delivers (delivery gives how many came) and gives
     * back the cost of the rest, then tells the player; a mind that can't pay charges nothing.
     */
    private static boolean deliver(ServerPlayer player, MindActionFeedbackRules.Kind kind, int requested, int unitCost,
                                   Component what, ToIntBiFunction<UUID, Integer> delivery) {
        UUID mind = admitted(player, kind);
        if (mind == null) return false;
        if (!MindActionAuthority.canExecuteWorldActions(player, mind)) {
            MindActionFeedbackService.failed(player, mind, kind, "authority",
                    MindActionFeedbackService.authorityDetail(player, mind));
            return false;
        }
        int cost = Math.multiplyExact(requested, unitCost);
        ActionNutrientPayment payment = ActionNutrientPayment.begin(player, mind, cost, false);
        if (payment == null) {
            MindActionFeedbackService.insufficient(player, mind, kind, cost);
            return false;
        }
        int delivered = 0;
        try (payment) {
            delivered = delivery.applyAsInt(mind, requested);
            payment.delivered(delivered * unitCost);
        }
        MindActionFeedbackService.completed(player, mind, kind, requested, delivered, MindActionFeedbackService
                .inserted(MindActionFeedbackRules.spawned(kind, requested, delivered), what), payment);
        return delivered > 0;
    }

    /** The player's active mind when OfflineItemRequests lets the request through; else tells the player and gives null. */
    private static UUID admitted(ServerPlayer player, MindActionFeedbackRules.Kind kind) {
        UUID mind = MindIdentityManager.resolveActiveMind(player);
        if (mind == null) {
            MindActionFeedbackService.failed(player, null, kind, "no_mind",
                    Component.m_237115_("spore_ai.action_feedback.no_mind"));
        } else if (!OfflineItemRequests.admit(player, mind)) {
            MindActionFeedbackService.failed(player, mind, kind, "busy", Component.m_237115_("spore_ai.action_feedback.busy"));
            return null;
        }
        return mind;
    }

    /**
     * Puts the mind of a human body to sleep, where the body was last: true when the body carried a
     * known mind's id. With discardBody, the body leaves the world as well.
     */
    public static boolean enterMindGirlDormancy(HumanoidMindEntity body, boolean discardBody) {
        UUID mind = MindIdentityManager.peekMindId(body);
        if (!(body.m_9236_() instanceof ServerLevel level) || mind == null) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        if (!hive.getKnownMindIds().contains(mind)) return false;
        hive.rememberMindLocation(mind, body);
        hive.setMindGirlDormant(mind, true);
        if (discardBody) body.m_146870_();
        return true;
    }
}
