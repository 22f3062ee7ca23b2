/*
 * Client-only entry point that offers the generated config screen and binds an Updraft key,
 * sending one Updraft packet to the server per press.
 */
package com.pridedex.skyfall;

import com.pridedex.skyfall.network.UpdraftPayload;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@Mod(value = MaceSkyfall.MODID, dist = Dist.CLIENT)
public class MaceSkyfallClient {

    private static final String KEY_CATEGORY = "key.categories." + MaceSkyfall.MODID;
    private static KeyMapping updraftKey;

    public MaceSkyfallClient(ModContainer container, IEventBus modEventBus) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        // Created in the constructor so the instance exists before RegisterKeyMappingsEvent fires;
        // G is only the default binding.
        updraftKey = new KeyMapping("key.sky_fall.updraft", GLFW.GLFW_KEY_G, KEY_CATEGORY);
        modEventBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(updraftKey));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            // The loop drains every click queued since the last tick, so several presses within
            // one tick each send their own packet.
            while (updraftKey.consumeClick()) {
                PacketDistributor.sendToServer(new UpdraftPayload());
            }
        });
    }
}
