// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer a payload is encoded into on its way to the server.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
