/*
 * The bytecode edit that SporeAiMixinPlugin runs on the target of SporeChallengeEvolutionMixin once
 * that mixin is merged into it. That mixin is not part of this mod, and nothing here tells which
 * class it targets or what the edit changes, so the merged class is left as the mixin made it.
 */
package com.sx.sporeaimod.transform;

import org.objectweb.asm.tree.ClassNode;

public final class ChallengeEvolutionTransform {
    private ChallengeEvolutionTransform() {}

    public static void apply(ClassNode target) {}
}
