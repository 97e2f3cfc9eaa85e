/*
 * Switches a client-side dense-entity mode on and off from the number of entities the level hands
 * to rendering. While that mode is on, it answers per entity whether the entity lies far enough
 * away to be culled. The tick handler recounts once every CHECK_INTERVAL ticks while a level and a
 * player exist; shouldCullEntity and isOverloadMode read the shared overloadMode flag it sets.
 */
package com.cyvitec.emergency;

import com.cyvitec.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 极端实体爆炸消隐管理器——实体过多时消隐远处实体。
 * <ul>
 *   <li>动态阈值：&gt; {@link ModConfig#entityOverloadThreshold} → 切密集消隐模式</li>
 *   <li>密集模式下距离玩家超过 {@link #CULL_DISTANCE} 的实体被消隐</li>
 *   <li>恢复：实体数 &le; {@link #RECOVERY_THRESHOLD}（300）时自动退出</li>
 * </ul>
 * <p>
 * 客户端每 {@link #CHECK_INTERVAL} ticks 检测一次。
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class EntityOverloadManager {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/Entity");

    /** 退出密集模式的阈值 */
    private static final int RECOVERY_THRESHOLD = 300;

    /** 远处超过此距离的实体立即消隐 */
    private static final double CULL_DISTANCE = 30.0;

    /**
     * 20 ticks is about one check per second at the normal 20 ticks per second; the counter only
     * advances while in a world.
     */
    private static final int CHECK_INTERVAL = 20;

    private static volatile boolean overloadMode = false;
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        try {
            int threshold = ModConfig.entityOverloadThreshold;
            // 统计客户端实体数
            int entityCount = 0;
            // entitiesForRendering is used here as a plain Iterable with no size, so counting
            // means walking it.
            for (Entity ignored : mc.level.entitiesForRendering()) {
                entityCount++;
            }

            // The two thresholds form a hysteresis band. With a threshold of 500, 600 entities
            // enter the mode, 400 leave it on, and 280 turn it off. Counts between 300 and the
            // threshold keep the current state.
            if (entityCount > threshold) {
                if (!overloadMode) {
                    overloadMode = true;
                    LOGGER.warn("[Entity] 密集消隐启动 ({} > {})", entityCount, threshold);
                }
            } else if (entityCount <= RECOVERY_THRESHOLD) {
                if (overloadMode) {
                    overloadMode = false;
                    LOGGER.info("[Entity] 密集消隐恢复 ({} <= {})", entityCount, RECOVERY_THRESHOLD);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[Entity] 检测异常: {}", e.getMessage());
        }
    }

    /**
     * 是否对远距离实体应用激进消隐。
     */
    public static boolean shouldCullEntity(Entity entity) {
        if (!overloadMode) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        // distanceTo is the straight-line distance in blocks, so an entity 30.5 blocks away is
        // culled and one at exactly 30 is not.
        return entity.distanceTo(mc.player) > CULL_DISTANCE;
    }

    /**
     * @return 是否处于密集实体模式
     */
    public static boolean isOverloadMode() {
        return overloadMode;
    }
}
