// Stand-in for Minecraft's Player: a living entity that attacks with its attack damage.
package net.minecraft.world.entity.player;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public class Player extends LivingEntity {
    private boolean spectator;

    public Player(Level level) {
        super(level);
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** A melee hit: AttackEntityEvent first (cancelling stops it), then the target is hurt by the attack damage. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this)).isCanceled()) return;
        if (target instanceof LivingEntity living) {
            // Unlike Minecraft, no cooldown, crit, sweep or enchantment bonus: only attack damage.
            living.hurt(damageSources().source(DamageTypes.PLAYER_ATTACK, this, this),
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }
}
