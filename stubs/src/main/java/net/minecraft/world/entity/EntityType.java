// Stand-in of the host (Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

/**
 * Every non-player type here creates a plain LivingEntity, where the game builds each type's own
 * entity class.
 */
public final class EntityType<T extends Entity> {
    public final float width, height, eyeHeight;
    private EntityType(float width, float height, float eyeHeight) { this.width = width; this.height = height; this.eyeHeight = eyeHeight; }
    private static EntityType<Entity> reg(String id, float w, float h) { return BuiltInRegistries.ENTITY_TYPE.register(id, new EntityType<>(w, h, h * 0.85f)); }

    public static final EntityType<Entity> PLAYER = BuiltInRegistries.ENTITY_TYPE.register("player", new EntityType<>(0.6f, 1.8f, 1.62f));
    public static final EntityType<Entity> PIG = reg("pig", 0.9f, 0.9f);
    public static final EntityType<Entity> COW = reg("cow", 0.9f, 1.4f);
    public static final EntityType<Entity> SHEEP = reg("sheep", 0.9f, 1.3f);
    public static final EntityType<Entity> CHICKEN = reg("chicken", 0.4f, 0.7f);
    public static final EntityType<Entity> ZOMBIE = reg("zombie", 0.6f, 1.95f);
    public static final EntityType<Entity> SKELETON = reg("skeleton", 0.6f, 1.99f);
    public static final EntityType<Entity> CREEPER = reg("creeper", 0.6f, 1.7f);
    public static final EntityType<Entity> VILLAGER = reg("villager", 0.6f, 1.95f);
    public static final EntityType<Entity> ARMOR_STAND = reg("armor_stand", 0.5f, 1.975f);

    /** A new mob of this type in the level (the player type is not summonable). */
    public Entity create(Level level) { return this == PLAYER ? null : new LivingEntity(this, level); }
}
