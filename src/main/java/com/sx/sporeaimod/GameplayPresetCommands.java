/*
 * Builds the preset command tree for players holding the management role. Used bare it prints
 * help; status lists the current settings, reload reloads, preview shows per-field changes for a
 * named preset, and confirm applies a preview by its UUID token. The real work is done by
 * GameplayPresetRuntime, and this code turns its statuses and changes into translated chat lines.
 * The clickable line from preview runs the sporeai preset confirm command with the preview token,
 * which ties preview to confirm.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class GameplayPresetCommands {

    private GameplayPresetCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> preview = Commands.m_82127_("preview");
        // Adds one preview literal per preset constant, lowercased with Locale.ROOT so the command
        // spelling does not depend on the server locale.
        for (GameplayPresetRules.Preset preset : GameplayPresetRules.Preset.values()) {
            preview.then(Commands.m_82127_(preset.name().toLowerCase(Locale.ROOT))
                    .executes(context -> preview(context.getSource(), preset)));
        }
        return Commands.m_82127_("preset")
                .requires(s -> s.m_81373_() instanceof ServerPlayer player
                            && GameplayPresetRuntime.hasManagementRole(player))
                .executes(context -> { context.getSource().m_288197_(() -> tr("help"), false); return 1; })
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("reload").executes(context -> {
                    GameplayPresetTransaction.Status result = GameplayPresetRuntime.reload(
                            context.getSource().m_81375_());
                    // Any status other than READY goes through report. READY gets its own message
                    // because report counts only APPLIED and NO_CHANGE as success.
                    if (result != GameplayPresetTransaction.Status.READY) {return report(context.getSource(), result);}
                    context.getSource().m_288197_(() -> tr("reload_ready"), false); return 1; }))
                .then(preview)
                .then(Commands.m_82127_("confirm")
                        .then(Commands.m_82129_("preview", UuidArgument.m_113850_())
                                .executes(context -> {
                            // The apply status is reported directly: APPLIED and NO_CHANGE return
                            // 1, anything else returns 0.
                            return report(context.getSource(), GameplayPresetRuntime.apply(
                                        context.getSource().m_81375_(),
                                        UuidArgument.m_113853_(context, "preview"))); })));
    }

    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        // Settings are printed only on READY, and the config snapshot is taken once so every line
        // comes from the same settings.
        GameplayPresetTransaction.Status state = GameplayPresetRuntime.availability(source.m_81375_());
        if (state != GameplayPresetTransaction.Status.READY) {return report(source, state);}
        GameplayPresetRules.Settings s = GameplayPresetConfig.snapshot();
        source.m_288197_(() -> tr("current"), false);
        line(source, "deploymentIntervalSeconds", Integer.toString(s.deploymentIntervalSeconds()));
        line(source, "deploymentBatch", Integer.toString(s.deploymentBatch()));
        line(source, "activeFronts", Integer.toString(s.activeFronts()));
        line(source, "unitsPerFront", Integer.toString(s.unitsPerFront()));
        line(source, "recoveryGraceSeconds", Integer.toString(s.recoveryGraceSeconds()));
        line(source, "autonomousCalamities", Boolean.toString(s.autonomousCalamities()));
        line(source, "blockDamage", s.blockDamage().name());
        line(source, "pursuitEnabled", Boolean.toString(s.pursuitEnabled()));
        line(source, "pursuitIntervalSeconds", Integer.toString(s.pursuitIntervalSeconds()));
        line(source, "pursuitMaxUnits", Integer.toString(s.pursuitMaxUnits()));
        source.m_288197_(() -> tr("ai_unchanged"), false);
        return 1;
    }

    private static void line(CommandSourceStack source, String key, String value) {
        // Both the field label and the shown value come from translation keys built from the field
        // name.
        source.m_288197_(() -> tr("current_line", tr("field." + key), value(key, value)), false);
    }

    private static int preview(CommandSourceStack source, GameplayPresetRules.Preset preset)
            throws CommandSyntaxException {
        GameplayPresetTransaction.Prepared prepared = GameplayPresetRuntime.prepare(
                source.m_81375_(), preset, null);
        if (prepared.status() != GameplayPresetTransaction.Status.READY) {return report(source, prepared.status());}
        GameplayPresetTransaction.Preview p = prepared.preview();
        source.m_288197_(() -> tr("preview", tr("name." + preset.name())), false);
        // An empty change list still prints the header, the unchanged note and the confirm link.
        if (p.changes().isEmpty()) {source.m_288197_(() -> tr("status.NO_CHANGE"), false);}
        for (GameplayPresetRules.Change change : p.changes()) {
            source.m_288197_(() -> tr("change", tr("field." + change.key()),
                    value(change.key(), change.before()), value(change.key(), change.after())), false);
        }
        source.m_288197_(() -> tr("ai_unchanged"), false);
        // The gold confirm line carries a click action that runs the confirm subcommand with this
        // preview's token.
        source.m_288197_(() -> tr("confirm").m_130938_(style -> style.m_131140_(ChatFormatting.GOLD)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/sporeai preset confirm " + p.token()))), false);
        return 1;
    }

    private static Component value(String key, String raw) {
        // Boolean fields map to value.true or value.false, and block damage maps to damage plus
        // the enum name; all other values are shown as raw text.
        if (key.equals("autonomousCalamities") || key.equals("pursuitEnabled")) {return tr("value." + raw);}
        if (key.equals("blockDamage")) {return tr("damage." + raw);}
        return Component.m_237113_(raw);
    }

    private static int report(CommandSourceStack source, GameplayPresetTransaction.Status status) {
        // APPLIED and NO_CHANGE go out through m_288197_ and return 1; every other status goes
        // through m_81352_ and returns 0.
        boolean ok = status == GameplayPresetTransaction.Status.APPLIED
                || status == GameplayPresetTransaction.Status.NO_CHANGE;
        if (ok) {source.m_288197_(() -> tr("status." + status.name()), false);}
        else {source.m_81352_(tr("status." + status.name()));}
        return ok ? 1 : 0;
    }

    private static MutableComponent tr(String key, Object... args) {
        // Every key shares one prefix. Example: status.APPLIED becomes
        // spore_ai.preset.status.APPLIED.
        return Component.m_237110_("spore_ai.preset." + key, args);
    }
}
