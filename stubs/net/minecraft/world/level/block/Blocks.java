/* Stand-in for Minecraft (host program): the blocks the mod names, and those the flat world is made of. */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block f_50016_ = new Block(false); // air
    public static final Block f_50069_ = new Block(true); // stone
    public static final Block f_50450_ = new Block(true); // magma block
    public static final Block f_50128_ = new Block(false); // cactus
    public static final Block f_50083_ = new Block(false); // fire
    public static final Block f_50084_ = new Block(false); // soul fire
    public static final Block f_50070_ = new Block(false); // wither rose
    public static final Block f_50685_ = new Block(false); // sweet berry bush
    public static final Block f_152499_ = new Block(false); // powder snow

    private Blocks() {}
}
