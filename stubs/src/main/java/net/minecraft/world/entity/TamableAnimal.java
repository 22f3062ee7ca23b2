// Stand-in for Minecraft's TamableAnimal: a mob with an owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob implements OwnableEntity {
    private UUID ownerUUID;

    public TamableAnimal(Level level) {
        super(level);
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }
}
