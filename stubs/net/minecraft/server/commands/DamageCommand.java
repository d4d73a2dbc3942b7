/*
 * Stand-in for Minecraft (host program): the vanilla command /damage <target> <amount>, which
 * takes the amount from the target's health, not below zero. The target is an online player, by
 * name, or @s for the one who runs it.
 */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DamageCommand {
    private DamageCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        ArgumentType<String> target = StringReader::readUnquotedString;
        dispatcher.register(Commands.m_82127_("damage").then(Commands.m_82129_("target", target)
                .then(Commands.m_82129_("amount", FloatArgumentType.floatArg(0)).executes(context -> {
                    ServerPlayer self = context.getSource().m_81375_();
                    String name = context.getArgument("target", String.class);
                    ServerPlayer victim = name.equals("@s") ? self : self.f_8924_.m_6846_().m_11314_().stream()
                            .filter(p -> p.m_36316_().getName().equals(name)).findFirst()
                            .orElseThrow(() -> new CommandSyntaxException("No entity was found"));
                    float amount = FloatArgumentType.getFloat(context, "amount");
                    victim.health = Math.max(0, victim.health - amount);
                    context.getSource().m_288197_(() -> Component.m_237110_("commands.damage.success",
                            amount, victim.m_36316_().getName()), true);
                    return 1;
                }))));
    }
}
