/*
 * Stand-in for Minecraft (host program): /summon <entity> [<x> <y> <z> [<nbt>]] adds a new entity at
 * the block, by default the player's, with the data given merged into its own.
 */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class SummonCommand {
    private SummonCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        ArgumentType<CompoundTag> nbt = reader -> new TagParser(reader).m_129373_();
        dispatcher.register(Commands.m_82127_("summon").then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                .executes(c -> summon(c, c.getSource().m_81375_().m_20183_(), null))
                .then(Commands.m_82129_("x", IntegerArgumentType.integer()).then(Commands.m_82129_("y", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("z", IntegerArgumentType.integer()).executes(c -> summon(c, at(c), null))
                                .then(Commands.m_82129_("nbt", nbt).executes(c -> summon(c, at(c), c.getArgument("nbt", CompoundTag.class)))))))));
    }

    private static BlockPos at(CommandContext<CommandSourceStack> context) {
        return new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
    }

    private static int summon(CommandContext<CommandSourceStack> context, BlockPos pos, CompoundTag data)
            throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(context, "entity");
        ServerLevel level = context.getSource().m_81375_().m_284548_();
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity != null && data != null) entity.load(entity.save().m_128391_(data));
        if (entity != null) entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        if (entity == null || !level.m_7967_(entity)) {
            context.getSource().m_81352_(Component.m_237115_("commands.summon.failed"));
            return 0;
        }
        context.getSource().m_288197_(() -> Component.m_237110_("commands.summon.success", id.toString()), true);
        return 1;
    }
}
