/*
 * Stand-in for Minecraft (host program): the vanilla command /damage <target> <amount>
 * [<damageType> by <entity>], which hurts the target by the amount, dealt by the entity if one is
 * named (the type names the kind of damage; here only who deals it matters). The target is an
 * online player, by name, or an entity selector (@s for the one who runs it); of several entities,
 * the first found is the one.
 */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DamageCommand {
    private DamageCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        ArgumentType<String> target = StringReader::readUnquotedString;
        dispatcher.register(Commands.m_82127_("damage").then(Commands.m_82129_("target", target)
                .then(Commands.m_82129_("amount", FloatArgumentType.floatArg(0)).executes(context -> damage(context, null))
                        .then(Commands.m_82129_("damageType", ResourceLocationArgument.m_106984_()).then(Commands.m_82127_("by")
                                .then(Commands.m_82129_("entity", EntityArgument.entities()).executes(context -> damage(context,
                                        first(context.getArgument("entity", EntityArgument.Selector.class), context)))))))));
    }

    private static Entity first(EntityArgument.Selector selector, CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        return selector.find(context.getSource()).stream().findFirst()
                .orElseThrow(() -> new CommandSyntaxException("No entity was found"));
    }

    private static int damage(CommandContext<CommandSourceStack> context, Entity attacker) throws CommandSyntaxException {
        ServerPlayer self = context.getSource().m_81375_();
        String name = context.getArgument("target", String.class);
        ServerPlayer player = self.f_8924_.m_6846_().m_11314_().stream()
                .filter(p -> p.m_36316_().getName().equals(name)).findFirst().orElse(null);
        if (!((player != null ? player : first(EntityArgument.entities().parse(new StringReader(name)), context))
                instanceof LivingEntity victim)) throw new CommandSyntaxException("commands.damage.invulnerable");
        float amount = FloatArgumentType.getFloat(context, "amount");
        victim.m_6469_(new DamageSource(attacker, attacker), amount);
        context.getSource().m_288197_(() -> Component.m_237110_("commands.damage.success", amount, victim instanceof Player p
                ? p.m_36316_().getName() : String.valueOf(BuiltInRegistries.f_256780_.m_7981_(victim.m_6095_()))), true);
        return 1;
    }
}
