/* Stand-in for Minecraft (host program): a player, on either side. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;
    public boolean spectator;
    private final Inventory inventory = new Inventory();

    public Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
    }

    public GameProfile m_36316_() { return profile; }
    public boolean m_5833_() { return spectator; }
    public Inventory m_150109_() { return inventory; }
}
