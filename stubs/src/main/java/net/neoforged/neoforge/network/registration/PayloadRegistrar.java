// Stand-in for NeoForge's PayloadRegistrar: keeps each client-to-server payload's codec and handler by type id.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    public static final Map<ResourceLocation, ServerBound<?>> SERVER_BOUND = new ConcurrentHashMap<>();

    /**
     * The version is ignored here; NeoForge compares it with the other side's when connecting.
     */
    public PayloadRegistrar(String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        SERVER_BOUND.put(type.id(), new ServerBound<>(codec, handler));
        return this;
    }

    public record ServerBound<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        /** Sends the payload through its codec, then hands the decoded copy to the handler. */
        @SuppressWarnings("unchecked")
        public void receive(CustomPacketPayload payload, IPayloadContext context) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            codec.encode(buffer, (T) payload);
            handler.handle(codec.decode(buffer), context);
        }
    }
}
