/* Stand-in for the Spore mod (host program): its client setup, which sets up the item properties. */
package com.Harbinger.Spore.Client;

import com.Harbinger.Spore.sEvents.SItemProperties;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "spore", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientModEvents {
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        SItemProperties.addCustomItemProperties();
    }
}
