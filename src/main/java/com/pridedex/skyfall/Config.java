/*
 * Holds the mod's tunable settings as a NeoForge config spec and turns them into gameplay numbers.
 * The static block defines all settings on one builder in three pushed sections, then builds SPEC,
 * which the mod entry registers as a common config. The helpers that depend on settings read the
 * live values on each call and convert them: damage fractions by enchantment level, linear
 * distance falloff against the two fixed radii, seconds to ticks at 20 per second, and fixed
 * per-level Gloom tables.
 */
package com.pridedex.skyfall;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 配置管理 — 基于 NeoForge ModConfigSpec。
 * 分为三组: Downburst(风嚎地爆)、Eclipse(日蚀复仇)、Updraft(级坠飞升)。
 */
public class Config {

    /**
     * Shared by the whole static block; keys land in whichever section is currently pushed, so
     * each push must be closed by a pop before the next group starts.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ═══════════════ Downburst ═══════════════

    public static final ModConfigSpec.BooleanValue WIND_BURST_SYNERGY;
    public static final ModConfigSpec.DoubleValue BASE_DAMAGE_PERCENT;
    public static final ModConfigSpec.DoubleValue PER_LEVEL_DAMAGE_PERCENT;
    public static final ModConfigSpec.BooleanValue EXPLOSION_SOUND_ENABLED;
    public static final ModConfigSpec.IntValue EXPLOSION_PARTICLE_MODE;
    public static final ModConfigSpec.DoubleValue FALLOFF_START;
    public static final ModConfigSpec.DoubleValue FALLOFF_FLOOR;
    public static final ModConfigSpec.BooleanValue WIND_CHARGE_DETONATION;
    public static final ModConfigSpec.DoubleValue DETONATION_PERCENT;
    public static final ModConfigSpec.DoubleValue DETONATION_FALLOFF;
    /**
     * Fixed, not configurable: getDownburstFalloff interpolates up to this radius, and the
     * falloffStart range is capped to match it.
     */
    public static final double DOWNBURST_RADIUS  = 8.0;
    /**
     * Fixed edge of the secondary detonation falloff used by getDetonationFalloff.
     */
    public static final double DETONATION_RADIUS = 4.0;

    // ═══════════════ Eclipse ═════════════════

    public static final ModConfigSpec.DoubleValue GLOOM_NORMAL_BASE_DURATION;
    public static final ModConfigSpec.DoubleValue GLOOM_NORMAL_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue GLOOM_SMASH_BASE_DURATION;
    public static final ModConfigSpec.DoubleValue GLOOM_SMASH_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue ECLIPSE_BLOCK_DURATION;
    public static final ModConfigSpec.DoubleValue GLOOM_DRAIN_INTERVAL;

    // ═══════════════ Updraft ═════════════════

    public static final ModConfigSpec.IntValue UPDRAFT_COOLDOWN_TICKS;
    public static final ModConfigSpec.DoubleValue GLIDE_BOOST_STRENGTH;

    static {
        BUILDER.push("Downburst");
        WIND_BURST_SYNERGY = BUILDER
                .comment("Whether Wind Burst synergy spreads harmful debuffs to explosion targets.")
                .define("windBurstSynergy", true);
        BASE_DAMAGE_PERCENT = BUILDER
                .comment("Base explosion damage percentage at Downburst level 1.")
                .defineInRange("baseDamagePercent", 0.15, 0.0, 0.3);
        PER_LEVEL_DAMAGE_PERCENT = BUILDER
                .comment("Additional damage percentage per Downburst level.")
                .defineInRange("perLevelDamagePercent", 0.15, 0.0, 0.3);
        EXPLOSION_SOUND_ENABLED = BUILDER
                .comment("Whether explosion sound plays (TNT/Ghast fireball both use entity.generic.explode).")
                .define("explosionSoundEnabled", true);
        EXPLOSION_PARTICLE_MODE = BUILDER
                .comment("Explosion particle: 0 = TNT, 1 = Ghast fireball, 2 = Off, 3 = External (delegate to mods like Explosive Enhancement: Reforged).",
                         "NOTE: in mode 3 the explosion sound follows the vanilla pipeline and ignores 'explosionSoundEnabled'.")
                .defineInRange("explosionParticleMode", 0, 0, 3);
        FALLOFF_START = BUILDER
                .comment("Distance from the explosion center (blocks) within which damage is not reduced.",
                         "Maximum is 8: values above the fixed 8-block damage radius would disable the falloff curve.")
                .defineInRange("falloffStart", 2.0, 0.0, 8.0);
        FALLOFF_FLOOR = BUILDER
                .comment("Minimum damage multiplier at the edge of the explosion (applied at the fixed 8-block radius and beyond).")
                .defineInRange("falloffFloor", 0.35, 0.0, 1.0);
        WIND_CHARGE_DETONATION = BUILDER
                .comment("Whether Downburst explosions detonate the Wind Charged effect on hit targets, causing a secondary explosion at their position.")
                .define("windChargeDetonation", true);
        DETONATION_PERCENT = BUILDER
                .comment("Secondary explosion damage as a fraction of the damage the detonated target actually took.")
                .defineInRange("detonationPercent", 0.5, 0.0, 1.0);
        DETONATION_FALLOFF = BUILDER
                .comment("Minimum damage multiplier at the edge of the secondary detonation explosion (fixed 4-block radius).",
                         "Linear falloff from the center (100%). Default 1.0 = no falloff.")
                .defineInRange("detonationFalloff", 1.0, 0.0, 1.0);
        BUILDER.pop();

        BUILDER.push("Eclipse");
        GLOOM_NORMAL_BASE_DURATION = BUILDER
                .comment("Base Gloom duration (seconds) on normal melee hit.")
                .defineInRange("gloomNormalBaseDuration", 2.5, 0.0, 5.0);
        GLOOM_NORMAL_PER_LEVEL = BUILDER
                .comment("Additional Gloom duration per Eclipse level on normal melee hit.")
                .defineInRange("gloomNormalPerLevel", 1.5, 0.0, 3.0);
        GLOOM_SMASH_BASE_DURATION = BUILDER
                .comment("Base Gloom duration (seconds) on smash attack.")
                .defineInRange("gloomSmashBaseDuration", 5.0, 0.0, 10.0);
        GLOOM_SMASH_PER_LEVEL = BUILDER
                .comment("Additional Gloom duration per Eclipse level on smash attack.")
                .defineInRange("gloomSmashPerLevel", 2.5, 0.0, 5.0);
        ECLIPSE_BLOCK_DURATION = BUILDER
                .comment("Duration (seconds) positive effects are blocked after Eclipse smash.")
                .defineInRange("effectBlockDuration", 15.0, 0.0, 60.0);
        // The 0.75 s range minimum becomes 15 ticks in getDrainIntervalTicks, so the drain
        // interval cannot reach zero ticks.
        GLOOM_DRAIN_INTERVAL = BUILDER
                .comment("Interval (seconds) between Gloom life drain ticks.")
                .defineInRange("gloomDrainInterval", 1.5, 0.75, 60.0);
        BUILDER.pop();

        BUILDER.push("Updraft");
        // The lower bound of 26 is part of the range itself, so the configured cooldown cannot go
        // below it.
        UPDRAFT_COOLDOWN_TICKS = BUILDER
                .comment("Cooldown in ticks after triggering Updraft (default 26 ticks = 1.3s).",
                         "Minimum is 26: below 25 ticks the launch-fall cycle can be shorter than the cooldown and cause infinite bounce loops.")
                .defineInRange("updraftCooldownTicks", 26, 26, 200);
        GLIDE_BOOST_STRENGTH = BUILDER
                 .comment("Target speed factor of the elytra-glide boost while holding Updraft (look direction x this value),",
                          "applied per tick over 12 ticks. 1.5 = same target speed as the vanilla firework rocket.")
                 .defineInRange("glideBoostStrength", 1.5, 0.0, 1.5);
        BUILDER.pop();

        // Built only after every section is popped; SPEC is the object handed to the mod
        // container.
        SPEC = BUILDER.build();
    }

    // ═══════════════ Downburst getters ════════════════

    /** 根据原始伤害和当前附魔等级计算地爆伤害。 */
    public static float getExplosionDamage(float originalDamage, int enchantLevel) {
        // Level 1 gets the base fraction and each further level adds the per-level fraction: with
        // defaults, level 3 gives 0.15 + 2 × 0.15 = 0.45, so 20 original damage becomes 9.0. No
        // upper clamp is applied to the fraction.
        float percent = BASE_DAMAGE_PERCENT.get().floatValue()
                + (enchantLevel - 1) * PER_LEVEL_DAMAGE_PERCENT.get().floatValue();
        return originalDamage * percent;
    }

    /** 地爆伤害衰减: 距爆心 <= falloffStart 全伤, 距 DOWNBURST_RADIUS 降至 falloffFloor 伤害。 */
    public static float getDownburstFalloff(double dist) {
        double start = FALLOFF_START.get();
        double floor = FALLOFF_FLOOR.get();
        // Full damage inside falloffStart, the floor at and beyond the radius, linear in between.
        // Because falloffStart is capped at 8, the interpolation is only reached when start is
        // below the radius, so its divisor is never zero.
        if (dist <= start) return 1.0F;
        if (dist >= DOWNBURST_RADIUS) return (float) floor;
        // With defaults (start 2, floor 0.35), dist 5 gives t = 3 / 6 = 0.5 and a multiplier of 1
        // − 0.65 × 0.5 = 0.675.
        double t = (dist - start) / (DOWNBURST_RADIUS - start);
        return (float) (1.0 - (1.0 - floor) * t);
    }

    /** 二次引爆伤害衰减: 爆心全伤, 至 DETONATION_RADIUS 线性降至 detonationFalloff 倍。 */
    public static float getDetonationFalloff(double dist) {
        double floor = DETONATION_FALLOFF.get();
        // The default floor of 1.0 returns full damage at any distance.
        if (floor >= 1.0) return 1.0F;
        if (dist <= 0.0) return 1.0F;
        if (dist >= DETONATION_RADIUS) return (float) floor;
        // Falloff begins at the center: with floor 0.5, dist 2 gives t = 0.5 and 1 − 0.5 × 0.5 =
        // 0.75.
        double t = dist / DETONATION_RADIUS;
        return (float) (1.0 - (1.0 - floor) * t);
    }
    // ═══════════════ Eclipse 《噬月之锋》════════════════

    // ── Gloom 效果本体参数 ──

    /** Gloom 等级(放大器) = (eclipse_level + 1) / 2。 */
    public static int getGloomLevel(int eclipseLevel) {
        // Integer division pairs levels: 1 and 2 give 1, 3 and 4 give 2, 5 gives 3.
        return (eclipseLevel + 1) / 2;
    }

    /** 被遮蔽效果阻断持续时间(tick)，仅砸地后挂载。 */
    public static int getEclipseBlockDurationTicks() {
        // The int cast truncates fractional ticks; the default 15 s gives 300 ticks.
        return (int) (ECLIPSE_BLOCK_DURATION.get() * 20);
    }

    /**
     * Gloom 效果持续时间 (tick)。
     * @param isSmash 仅砸地后攻击为 true，普通命中为 false。
     */
    public static int getGloomDurationTicks(int eclipseLevel, boolean isSmash) {
        double base = isSmash ? GLOOM_SMASH_BASE_DURATION.get() : GLOOM_NORMAL_BASE_DURATION.get();
        double perLevel = isSmash ? GLOOM_SMASH_PER_LEVEL.get() : GLOOM_NORMAL_PER_LEVEL.get();
        // Level 1 uses only the base. At level 3 with defaults, a normal hit gives (2.5 + 2 × 1.5)
        // × 20 = 110 ticks and a smash gives (5 + 2 × 2.5) × 20 = 200 ticks.
        return (int) ((base + (eclipseLevel - 1) * perLevel) * 20);
    }

    // ── 生命汲取参数 ──

    /** 生命汲取间隔 (tick)。 */
    public static int getDrainIntervalTicks() {
        // The default 1.5 s gives 30 ticks.
        return (int) (GLOOM_DRAIN_INTERVAL.get() * 20);
    }

    /**
     * 生命汲取伤害。
     * 最大生命 >= 100: 按最大生命百分比, 每级 2%, 上限 10%。
     * 否则固定值: I=2 II=4 III=6 IV=8 V及以上=10
     */
    public static float getGloomDrainDamage(int gloomLevel, float maxHealth) {
        if (maxHealth >= 100.0F) {
            // Level 3 on 200 max health gives n = 6 and 12 damage; level 5 and above is capped at
            // 10%, which is 20 damage.
            int n = Math.min(gloomLevel * 2, 10);
            return maxHealth * n / 100.0F;
        }
        // Any level other than 1 to 4, including 0, falls to the default of 10.
        return switch (gloomLevel) {
            case 1 -> 2.0F; case 2 -> 4.0F; case 3 -> 6.0F;
            case 4 -> 8.0F; default -> 10.0F;
        };
    }

    // ── 减速 ──

    public static double getSpeedPenalty(int gloomLevel) {
        // Levels 6 and above, and any level below 1, take the last entry of 0.54.
        return switch (gloomLevel) {
            case 1 -> 0.15; case 2 -> 0.22; case 3 -> 0.30;
            case 4 -> 0.38; case 5 -> 0.46; default -> 0.54;
        };
    }

    // ── 跳跃抑制 ──

    public static double getJumpFactor(int gloomLevel) {
        // Levels 6 and above, and any level below 1, get 0.05.
        return switch (gloomLevel) {
            case 1 -> 0.75; case 2 -> 0.60; case 3 -> 0.45;
            case 4 -> 0.30; case 5 -> 0.15; default -> 0.05;
        };
    }

    /**
     * Assigned at the end of the static block above; being final, it is set exactly once when the
     * class initializes.
     */
    public static final ModConfigSpec SPEC;
}
