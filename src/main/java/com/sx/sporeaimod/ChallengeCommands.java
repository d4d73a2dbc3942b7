/*
 * Builds the challenge command tree, open only to player sources. preview calls prepare and prints
 * the result with a clickable confirm line. confirm passes its token argument to
 * ChallengeAdmissionService.confirm, and exit ends the player's session. Every status other than a
 * READY preview goes through report, which turns it into a translated message and a command result
 * of 1 or 0.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class ChallengeCommands {
    private ChallengeCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // requires hides the command from non-player sources, so the m_81375_ calls in the
        // handlers act on a player source.
        return Commands.m_82127_("challenge")
                .requires(s -> s.m_81373_() instanceof ServerPlayer)
                .executes(c -> { c.getSource().m_288197_(() -> tr("help"), false); return 1; })
                .then(Commands.m_82127_("preview").executes(c -> preview(c.getSource())))
                .then(Commands.m_82127_("confirm")
                        .then(Commands.m_82129_("preview", UuidArgument.m_113850_())
                                .executes(c -> report(c.getSource(), ChallengeAdmissionService.confirm(
                                        c.getSource().m_81375_(),
                                        UuidArgument.m_113853_(c, "preview")).status()))))
                .then(Commands.m_82127_("exit").executes(c -> report(c.getSource(),
                        ChallengeAdmissionService.exit(c.getSource().m_81375_()))));
    }

    /**
     * Prints the preview as separate feedback lines. The nutrient total shown is read from
     * HiveWorldData when printed, not stored in the Preview.
     */
    private static int preview(CommandSourceStack source) throws CommandSyntaxException {
        var actor = source.m_81375_();
        var prepared = ChallengeAdmissionService.prepare(actor);
        if (prepared.status() != ChallengeAdmissionService.Status.READY) return report(source, prepared.status());
        var p = prepared.preview();
        source.m_288197_(() -> tr("preview.title", p.mindName(), p.mindId().toString()), false);
        source.m_288197_(() -> tr("preview.area", dimension(p.area().dimension()), p.area().x(), p.area().y(), p.area().z(), p.area().radius()), false);
        // intervalTicks and durationTicks are divided by 20 with integer division, so 90 shows as
        // 4.
        source.m_288197_(() -> tr("preview.waves", p.limits().waves(), p.limits().unitsPerWave(),
                p.limits().intervalTicks() / 20, p.limits().durationTicks() / 20), false);
        source.m_288197_(() -> tr("preview.cost", p.unitCost(), p.budget(),
                HiveWorldData.get(actor.f_8924_.m_129783_()).getMindInfectionPoints(p.mindId())), false);
        source.m_288197_(() -> tr("preview.rules"), false);
        source.m_288197_(() -> tr("preview.ai"), false);
        // Clicking runs the confirm subcommand under the sporeai root with this preview's token.
        // The hover text receives the fixed number 60.
        source.m_288197_(() -> tr("preview.confirm")
                .m_130938_(style -> style.m_131140_(ChatFormatting.GOLD)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/sporeai challenge confirm " + p.token()))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, tr("preview.expires", 60)))), false);
        return 1;
    }

    /**
     * The three vanilla dimension ids get translated names; any other id is shown as plain text.
     */
    private static net.minecraft.network.chat.Component dimension(String id) {
        return switch (id) {
            case "minecraft:overworld" -> tr("dimension.overworld");
            case "minecraft:the_nether" -> tr("dimension.nether");
            case "minecraft:the_end" -> tr("dimension.end");
            default -> Component.m_237113_(id);
        };
    }

    /**
     * For INSUFFICIENT_NUTRIENTS the message shows the active mind's current points (0 when there
     * is no mind) and unit cost times 12, so cost 5 gives 60. For SERVER_FULL it shows the
     * configured maximum.
     */
    private static int report(CommandSourceStack source, ChallengeAdmissionService.Status status)
            throws CommandSyntaxException {
        Component message;
        if (status == ChallengeAdmissionService.Status.INSUFFICIENT_NUTRIENTS) {
            var actor = source.m_81375_();
            var hive = HiveWorldData.get(actor.f_8924_.m_129783_());
            UUID mind = hive.getActiveMind(actor.m_20148_());
            message = tr("status." + status.name(),
                    mind == null ? 0 : hive.getMindInfectionPoints(mind),
                    UnitNutrientCostService.cost("spore:inf_human") * 12L);
        } else if (status == ChallengeAdmissionService.Status.SERVER_FULL) {
            message = tr("status." + status.name(), HiveConfig.CHALLENGE_MAX_ACTIVE.get());
        } else {
            message = tr("status." + status.name());
        }
        // Only STARTED and EXITED return 1. NO_ACTIVE_CHALLENGE is sent as ordinary feedback but
        // still returns 0, and every other status goes out through m_81352_.
        boolean success = status == ChallengeAdmissionService.Status.STARTED
                || status == ChallengeAdmissionService.Status.EXITED;
        if (success || status == ChallengeAdmissionService.Status.NO_ACTIVE_CHALLENGE) {
            source.m_288197_(() -> message, false);
        } else {
            source.m_81352_(message);
        }
        return success ? 1 : 0;
    }

    /**
     * All keys share the spore_ai.challenge. prefix, so status keys read
     * spore_ai.challenge.status.NAME.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.challenge." + key, args);
    }
}
