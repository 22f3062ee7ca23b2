/*
 * Defines an empty packet that the server handles by running ModEventHandler.triggerUpdraft for
 * the sending player. It carries no fields, so STREAM_CODEC is a unit codec that writes no bytes
 * and decodes to a new instance.
 */
package com.pridedex.skyfall.network;

import com.pridedex.skyfall.event.ModEventHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record UpdraftPayload() implements CustomPacketPayload {

    public static final Type<UpdraftPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sky_fall", "updraft")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdraftPayload> STREAM_CODEC =
            StreamCodec.unit(new UpdraftPayload());

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // 服务端处理器：在主线程上为发送方玩家触发上升气流
    public static void handleServer(UpdraftPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ModEventHandler.triggerUpdraft(context.player()));
    }
}
