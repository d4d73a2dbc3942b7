/*
 * Decides at load time which mixins apply, based on which optional mods' classes can be found, and
 * post-processes one target with a bytecode transform. onLoad probes the class loader once per
 * integration and caches four flags. shouldApplyMixin checks each mixin's simple name against four
 * name sets and rejects it when that group's flag is false. Probing uses getResource on the .class
 * path rather than Class.forName, so the probe itself loads and initializes nothing.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.transform.ChallengeEvolutionTransform;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class SporeAiMixinPlugin implements IMixinConfigPlugin {
    /**
     * Sets hold simple class names, so an entry must equal the mixin's class name exactly; a mixin
     * in no set is never held back by the flags.
     */
    private static final Set<String> TACZ_MIXINS = Set.of(
            "HumanoidMindEntityCombatFoodMixin",
            "HumanoidMindEntityTaczMixin",
            "RangedCombatGoalTaczMixin");
    private static final Set<String> SPORE_MIXINS = Set.of(
            "SporeItemPropertiesSetupMixin",
            "SporeChallengeTerrainMixin",
            "SporeChallengeDeathMixin",
            "SporeChallengeAttackMixin",
            "SporeChallengeEvolutionMixin",
            "SiegerVisualAttackMixin",
            "HindenburgVisualAttackMixin",
            "HowitzerVisualAttackMixin",
            "HohlfresserVisualAttackMixin",
            "GazenVisualAttackMixin",
            "GazenVisualLeapMixin",
            "KrakenVisualAttackMixin",
            "KrakenYsmRendererMixin",
            "LeviathanYsmRendererMixin",
            "SporeUtilityEntityRivalTargetMixin",
            "SporeInfectedRivalTargetMixin",
            "SporeProtoCultivationMixin",
            "SporeWombLineageMixin",
            "SporeVerwaLineageMixin",
            "SporeScentBirthMixin",
            "SporeWarCoreRaidVigilMixin",
            "SporeRaidOrganoidAnimationMixin",
            "SporeWarCoreRaidVigilGoalMixin",
            "SporeHiveTumorLineageMixin",
            "InfectedPillagerArrowPersistenceMixin",
            "SporeInfectionAffiliationMixin",
            "SporeEvolutionAffiliationMixin",
            "SporeHazmatEvolutionAffiliationMixin",
            "SporeStarvationAchievementMixin");
    private static final Set<String> VERFALL_MIXINS = Set.of(
            "VerfallVisualAttackMixin",
            "VerfallTarVisualMixin",
            "VerfallYsmRendererMixin",
            "VerfalldrachenAttackAuthorityMixin",
            "VerfalldrachenGoalLifecycleMixin");
    private static final Set<String> CREATE_MIXINS = Set.of(
            "CreateSeatMindGirlOffsetMixin",
            "CreateSeatMindGirlReseatMixin");
    /**
     * Written once in onLoad and only read afterwards.
     */
    private boolean taczAvailable;
    private boolean sporeAvailable;
    private boolean verfalldracheAvailable;
    private boolean createAvailable;

    @Override
    public void onLoad(String mixinPackage) {
        ClassLoader loader = getClass().getClassLoader();
        taczAvailable = classResourceExists(loader, "com.tacz.guns.api.item.IGun");
        sporeAvailable = classResourceExists(loader,
                "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPillager");
        verfalldracheAvailable = classResourceExists(loader,
                "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen");
        createAvailable = classResourceExists(loader,
                "com.simibubi.create.content.contraptions.actors.seat.SeatEntity");
    }

    private static boolean classResourceExists(ClassLoader loader, String binaryName) {
        // Binary name to resource path, e.g. a.b.C becomes a/b/C.class; nested classes keep their
        // $ separator.
        String resourceName = binaryName.replace('.', '/') + ".class";
        return loader.getResource(resourceName) != null;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Independently of the groups, a mixin aimed at a com.Harbinger.Spore. class that cannot
        // be found is skipped even when its group flag is true.
        if (targetClassName.startsWith("com.Harbinger.Spore.")
                && !classResourceExists(getClass().getClassLoader(), targetClassName)) return false;
        int separator = mixinClassName.lastIndexOf('.');
        // Strips the package, e.g. pkg.mixin.SporeChallengeDeathMixin gives
        // SporeChallengeDeathMixin; a name without dots is used whole.
        String simpleName = separator >= 0 ? mixinClassName.substring(separator + 1) : mixinClassName;
        // Each clause passes when the mixin is outside that group or the group's marker class was
        // found; all four must pass.
        return (!TACZ_MIXINS.contains(simpleName) || taczAvailable)
                && (!SPORE_MIXINS.contains(simpleName) || sporeAvailable)
                && (!VERFALL_MIXINS.contains(simpleName) || verfalldracheAvailable)
                && (!CREATE_MIXINS.contains(simpleName) || createAvailable);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo) {
        // Runs after the mixin has been merged into the target, so ChallengeEvolutionTransform
        // edits a ClassNode that already has it. The leading dot restricts the match to that exact
        // simple name.
        if (mixinClassName.endsWith(".SporeChallengeEvolutionMixin")) {
            ChallengeEvolutionTransform.apply(targetClass);
        }
    }
}
