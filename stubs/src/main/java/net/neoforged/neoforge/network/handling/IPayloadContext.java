// Stand-in for NeoForge's IPayloadContext: who sent a payload, and a way onto the receiving thread.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    void enqueueWork(Runnable work);

    Player player();
}
