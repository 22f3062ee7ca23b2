// Stand-in for Minecraft's DamageSource: a damage type with its direct and causing entities.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public record DamageSource(Holder<DamageType> type, Entity getDirectEntity, Entity getEntity) {

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }
}
