// Stand-in for NeoForge's PacketDistributor: sends the client player's payloads to the integrated server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = minecraft.getSingleplayerServer();
        Player sender = minecraft.player;
        IPayloadContext context = new IPayloadContext() {
            @Override
            public void enqueueWork(Runnable work) {
                server.execute(work);
            }

            @Override
            public Player player() {
                return sender;
            }
        };
        // No connection is used: each payload reaches its handler at once on the calling thread,
        // with the client player as sender.
        send(payload, context);
        for (CustomPacketPayload other : payloads) send(other, context);
    }

    private static void send(CustomPacketPayload payload, IPayloadContext context) {
        PayloadRegistrar.ServerBound<?> registration = PayloadRegistrar.SERVER_BOUND.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        registration.receive(payload, context);
    }
}
