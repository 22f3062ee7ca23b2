/*
 * Serves as the mod entry point on both sides. It registers the common config, hooks the Gloom
 * effect register and the Updraft packet handler onto the mod event bus, and puts the game-event
 * handler on the global NeoForge bus. GLOOM and the two resource keys are static, so other classes
 * can reach the effect and look up the enchantment and damage type by id. UPDRAFT_KEY only names
 * an id; nothing here registers that enchantment.
 */
package com.pridedex.skyfall;

import com.pridedex.skyfall.effect.GloomEffect;
import com.pridedex.skyfall.event.ModEventHandler;
import com.pridedex.skyfall.network.UpdraftPayload;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(MaceSkyfall.MODID)
public class MaceSkyfall {

    public static final String MODID = "sky_fall";
    public static final Logger LOGGER = LogUtils.getLogger();

    // ─── 注册 ───
    private static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, MODID);

    /** Gloom 效果 */
    public static final Supplier<MobEffect> GLOOM =
            MOB_EFFECTS.register("gloom", GloomEffect::new);

    // ─── Key ───
    public static final ResourceKey<Enchantment> UPDRAFT_KEY =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath(MODID, "updraft"));

    /** 日蚀复仇：Gloom 周期伤害类型 */
    public static final ResourceKey<DamageType> GLOOM_DRAIN_KEY =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath(MODID, "gloom_drain"));

    public MaceSkyfall(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Mace: Skyfall — loading...");

        // COMMON type: one spec shared by client and server.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        // Attaching the register to the mod bus is what makes the gloom entry register; the GLOOM
        // supplier has no effect to return before that registration runs.
        MOB_EFFECTS.register(modEventBus);

        // -- Payload 注册 --
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, event -> {
            final PayloadRegistrar registrar = event.registrar(MODID);
            // Client-to-server only; incoming packets are decoded with STREAM_CODEC and handed to
            // handleServer.
            registrar.playToServer(
                    UpdraftPayload.TYPE,
                    UpdraftPayload.STREAM_CODEC,
                    UpdraftPayload::handleServer
            );
        });

        // An instance is registered, so the handler's game-time listeners live on the global bus,
        // apart from the lifecycle listeners on the mod bus.
        NeoForge.EVENT_BUS.register(new ModEventHandler());

        LOGGER.info("Mace: Skyfall — ready.");
    }
}
