/*
 * Stand-in for Minecraft (host program): the attributes a kind of living entity starts with; here
 * every one keeps the defaults its class gives it.
 */
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
        public AttributeSupplier m_22265_() { return new AttributeSupplier(); }
    }
}
