/*
 * Draws client-side weather overlays and spawns weather particles while it rains or storms. In the
 * AFTER_WEATHER render stage it draws extra translucent rain streaks, a ring of fog quads and a
 * wide flash band around the camera. Each client tick it fades or randomly triggers the flash and
 * spawns wind and water-ripple particles near the player. The two handlers share static state:
 * onClientTick writes lightningFlashAlpha, which renderLightningFlash reads, and the rain offsets
 * are generated once on the first rain draw. Every effect first needs enabled and
 * ModConfig.weatherEnhancement, then its own config flag.
 */
package com.cyvitec.render;

import com.cyvitec.config.ModConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * <p><b>程序化天气增强渲染器</b></p>
 *
 * <p>通过 {@link net.neoforged.neoforge.client.event.RenderLevelStageEvent} 的
 * {@code AFTER_WEATHER} 阶段绘制叠加效果。</p>
 *
 * <p><b>效果列表：</b></p>
 * <ul>
 *   <li>按配置的雨量密度绘制额外的雨滴竖线</li>
 *   <li>水面在附近下雨时生成涟漪粒子（泡泡 + 雨滴）</li>
 *   <li>风暴迷雾——用相机周围一圈面片近似</li>
 *   <li>雷电闪光照亮周围环境</li>
 *   <li>雨天沿风向生成风粒子，雷暴时更多更快</li>
 * </ul>
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class WeatherRenderer {

    /**
     * Both event handlers return at once when this is false; setEnabled writes the same field.
     */
    public static boolean enabled = true;

    /**
     * 基于帧时间的质量缩放 —— 根据 FPS 自适应调整效果数量。
     */
    private static int frameCounter = 0;
    /**
     * Starts at 60 so getQualityScale returns 1.0 until a sample is taken; it is written only
     * inside shouldSkipHeavyEffects.
     */
    private static int lastFpsSample = 60;
    private static long lastFpsTime = 0;

    /**
     * Refreshes lastFpsSample at most once per wall-clock second, then decides from the current
     * fps: never skip at 40 or more, skip on odd-numbered calls from 25 to 39, always skip below
     * 25.
     */
    private static boolean shouldSkipHeavyEffects() {
        var mc = Minecraft.getInstance();
        int fps = mc.getFps();
        long now = System.currentTimeMillis();
        if (now - lastFpsTime > 1000) { lastFpsTime = now; lastFpsSample = fps; }
        frameCounter++;
        if (fps >= 40) return false;   // 满质量
        // frameCounter is incremented before this test, so the first call after it reaches 1 skips
        // and the next, at 2, draws.
        if (fps >= 25) return (frameCounter & 1) != 0;  // 50%
        return true;   // 卡顿时跳过
    }

    /**
     * Maps the last sampled fps to an effect multiplier; for example a sample of 45 gives 0.5.
     */
    private static float getQualityScale() {
        // 基于帧时间的质量缩放
        int fps = lastFpsSample;
        if (fps >= 50) return 1.0f;
        if (fps >= 30) return 0.5f;
        return 0.2f;
    }

    /**
     * Set to 1 on a simulated strike and lowered by 0.05 each client tick, so a flash fades to
     * zero over 20 ticks.
     */
    private static float lightningFlashAlpha = 0.0f;
    /**
     * Holds the game time of the last strike cut to int; starting at -100 lets the 20-tick gap
     * pass on the first thunder tick.
     */
    private static int lastThunderTick = -100;

    /**
     * Accumulates scaled partial-tick time between wind particle bursts.
     */
    private static float windParticleTimer = 0.0f;

    /**
     * Shared source for every random choice in this class, including the one-time rain offsets.
     */
    private static final Random RAND = new Random();

    /** Counter for ripple tick timing */
    private static int rippleTickCounter = 0;

    /** Number of extra rain columns around the camera */
    private static final int EXTRA_RAIN_COLUMNS = 256;
    /**
     * Parallel arrays: index i holds the X and Z offsets of column i. rainDensity 3.0 uses twice
     * EXTRA_RAIN_COLUMNS.
     */
    private static final float[] rainX = new float[EXTRA_RAIN_COLUMNS * 2];
    private static final float[] rainZ = new float[EXTRA_RAIN_COLUMNS * 2];
    /**
     * Once set, the offsets never change, so the streak pattern stays fixed relative to the camera
     * and moves with it.
     */
    private static boolean rainInitialized = false;

    // ==================== 渲染事件 ====================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs for every render stage; only AFTER_WEATHER draws anything, and rain and thunder
        // levels are read with partial tick 1.0.
        if (!enabled || !ModConfig.weatherEnhancement) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        Level level = mc.level;
        float rainScale = level.getRainLevel(1.0f);
        float thunderScale = level.getThunderLevel(1.0f);
        // Levels at or below 0.01 count as no rain or thunder, so a weather transition's faint
        // tail adds nothing.
        boolean isRaining = rainScale > 0.01f;
        boolean isThundering = thunderScale > 0.01f;

        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            // 在已有天气渲染器之后再增强
            if (isRaining && ModConfig.rainDensity > 1.0f) {
                // A rainDensity of 1.0 or less means no extra streaks.
                renderExtraRain(event, level, rainScale);
            }
            if (isRaining && ModConfig.volumetricStormFog) {
                renderStormFog(event, level, rainScale, thunderScale);
            }
            if (isThundering && ModConfig.lightningFlashEnhancement) {
                renderLightningFlash(event, level, thunderScale);
            }
        }
    }

    /**
     * Runs after each client tick; flash decay happens only while the master switches are on and a
     * level and player exist.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!enabled || !ModConfig.weatherEnhancement) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        Level level = mc.level;
        float rainScale = level.getRainLevel(1.0f);
        float thunderScale = level.getThunderLevel(1.0f);
        boolean isRaining = rainScale > 0.01f;
        boolean isThundering = thunderScale > 0.01f;

        // 雷电闪光状态衰减
        if (lightningFlashAlpha > 0) {
            lightningFlashAlpha = Math.max(0, lightningFlashAlpha - 0.05f);
        }

        // 雷暴中闪雷
        if (isThundering && level.getGameTime() - lastThunderTick > 20) {
            // Each tick has a chance of thunderScale × 0.02, so full thunder gives 2% per tick
            // once more than 20 ticks have passed since the last flash.
            if (RAND.nextFloat() < thunderScale * 0.02f) {
                lightningFlashAlpha = 1.0f;
                lastThunderTick = (int) level.getGameTime();
            }
        }

        // 雨天风效
        if (isRaining && ModConfig.rainDensity > 0.5f) {
            // If the partial-tick value were 1.0 every tick, the timer would pass 0.1 on the
            // seventh tick (7 × 0.016 = 0.112).
            windParticleTimer += mc.getTimer().getGameTimeDeltaPartialTick(true) * 0.016f;
            if (windParticleTimer > 0.1f) {
                // Resetting to 0 rather than subtracting 0.1 drops the excess, so bursts never
                // come closer together than the threshold allows.
                windParticleTimer = 0;
                spawnWindParticles(mc, level, rainScale, thunderScale);
            }
        }

        // Rain ripple / splashing on water surfaces
        rippleTickCounter++;
        // The counter keeps rising when it is dry, so the first rainy tick after a dry spell
        // spawns ripples at once; after that, every 8th tick.
        if (isRaining && ModConfig.rainRipple && rippleTickCounter >= 8) {
            rippleTickCounter = 0;
            spawnRainRipples(mc, level);
        }
    }

    // ==================== 额外的雨滴渲染 ====================

    private static void renderExtraRain(RenderLevelStageEvent event, Level level, float rainScale) {
        // Offsets are generated lazily on the first draw, since RAND needs no level or camera.
        if (!rainInitialized) {
            initRainPositions();
            rainInitialized = true;
        }

        Minecraft mc = Minecraft.getInstance();
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();

        float extraFactor = ModConfig.rainDensity - 1.0f; // 1.0 表示没有额外雨量
        // extraFactor is capped at 2, so at most 512 columns are used, which matches the array
        // length. For example, density 2.0 at quality 1.0 gives 256 columns, and density 1.5 at
        // quality 0.2 gives (int)25.6 = 25.
        int activeColumns = (int) (EXTRA_RAIN_COLUMNS * Math.min(extraFactor, 2.0f)
                * getQualityScale());
        // Returning here leaves render state untouched when the scale rounds the count down to
        // zero.
        if (activeColumns <= 0) return;

        // Offsets span ±64, so even at full rain the columns in the square's corners, beyond 64
        // blocks, are dropped, and lighter rain narrows the disc further.
        float renderDist = 64.0f * rainScale; // 随雨强度调整渲染距离
        Tesselator tes = Tesselator.getInstance();
        BufferBuilder buf = null;
        int drawn = 0;

        for (int i = 0; i < activeColumns; i++) {
            float rx = rainX[i] + (float) camPos.x;
            float rz = rainZ[i] + (float) camPos.z;

            // 检查距离
            float dx = rx - (float) camPos.x;
            // dx and dz are the column's offset from the camera; they drive both the distance fade
            // and the camera-relative vertex positions.
            float dz = rz - (float) camPos.z;
            float dist = Mth.sqrt(dx * dx + dz * dz);
            if (dist > renderDist) continue;

            // 查找该列的地面高度
            int groundY = getGroundY(level, Mth.floor(rx), Mth.floor(rz));
            // getGroundY scans the whole column from the top each frame, so the cost grows with
            // the number of active columns.
            if (groundY == Integer.MIN_VALUE) continue; // 整列没有方块，略过

            // State and buffer are set up only when the first column passes its checks, so buf is
            // non-null exactly when drawn > 0, which guards the build below.
            if (drawn == 0) {
                RenderSystem.enableBlend();
                RenderSystem.disableCull();
                RenderSystem.depthMask(false);
                RenderSystem.setShader(GameRenderer::getPositionColorShader);
                buf = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            }

            // 绘制雨滴竖线
            int topY = level.getMaxBuildHeight();
            // The fade is linear with distance: at rainScale 1, a column 32 blocks away with
            // renderDist 64 gets 0.4 × 0.5 = 0.2.
            float alpha = 0.4f * rainScale * (1.0f - dist / renderDist);
            // Cycles from 0 to 5.7 over 20 game ticks, shifting every column equally along z only.
            float windOffset = (level.getGameTime() % 20) * 0.3f; // 风扰动

            // Each streak is a flat quad 0.3 blocks wide along x, running from ground to build
            // height.
            float halfWidth = 0.15f;
            // 相对相机的坐标: level 阶段以相机为原点 (dx/dz 为该列相对相机的偏移)
            addRainQuad(buf, dx - halfWidth, groundY - (float) camPos.y, dz + windOffset,
                    dx + halfWidth, topY - (float) camPos.y, dz + windOffset, alpha);
            drawn++;
        }

        // Restores the state changed at the first drawn column, and only when that setup happened.
        if (drawn > 0) {
            MeshData mesh = buf.buildOrThrow();
            BufferUploader.drawWithShader(mesh);
            mesh.close();

            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    private static void initRainPositions() {
        for (int i = 0; i < rainX.length; i++) {
            // Each offset is uniform in [-64, 64) blocks on each axis around the camera.
            rainX[i] = (RAND.nextFloat() - 0.5f) * 128;
            rainZ[i] = (RAND.nextFloat() - 0.5f) * 128;
        }
    }

    private static void addRainQuad(BufferBuilder buf, float x1, float y1, float z1,
                                      float x2, float y2, float z2, float alpha) {
        // The strongest alpha, 0.4, becomes 72. The lower vertices carry it and the upper ones
        // carry 0, so each streak fades out toward the top.
        int color = (int) (alpha * 180);
        buf.addVertex(x1, y1, z1).setColor(140, 160, 200, color);
        buf.addVertex(x1, y2, z1).setColor(140, 160, 200, 0);
        buf.addVertex(x2, y2, z2).setColor(140, 160, 200, 0);
        buf.addVertex(x2, y1, z2).setColor(140, 160, 200, color);
    }

    // ==================== 风暴迷雾 ====================

    private static void renderStormFog(RenderLevelStageEvent event, Level level,
                                        float rainScale, float thunderScale) {
        float baseDensity = ModConfig.stormFogDensity;
        // Rain weighs 0.6 and thunder 0.4; density 1.0 with full rain and no thunder gives 0.6,
        // which becomes alpha 36 below.
        float fogIntensity = baseDensity * (rainScale * 0.6f + thunderScale * 0.4f);
        if (fogIntensity < 0.01f) return;

        // Only the fog pass resets the blend function to the default; the rain and flash passes
        // keep whatever function is current.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        event.getProjectionMatrix();
        Tesselator tes = Tesselator.getInstance();
        BufferBuilder buf = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // 在相机周围绘制一圈迷雾面片 (相对相机的坐标)
        float fogRadius = 80.0f;
        int segments = 16;
        // 16 segments of 22.5° each form a closed ring at radius 80.
        float angleStep = (float) (Math.PI * 2 / segments);
        // 固定的迷雾颜色
        float[] stormFogColor = { 0.5f, 0.6f, 0.7f }; // 暴雨雾基色
        // The base colour is scaled by 200, giving 100, 120, 140.
        int fogR = (int)(stormFogColor[0] * 200), fogG = (int)(stormFogColor[1] * 200), fogB = (int)(stormFogColor[2] * 200);
        // The band spans 2 blocks below to 2 above camera height, opaque at the top and half as
        // opaque at the bottom.
        float fogBottomY = -2;

        for (int i = 0; i < segments; i++) {
            float a1 = i * angleStep;
            float a2 = (i + 1) * angleStep;
            float x1 = (float) (Math.cos(a1) * fogRadius);
            float z1 = (float) (Math.sin(a1) * fogRadius);
            float x2 = (float) (Math.cos(a2) * fogRadius);
            float z2 = (float) (Math.sin(a2) * fogRadius);

            int alpha = (int) (fogIntensity * 60);
            buf.addVertex(x1, fogBottomY + 4, z1).setColor(fogR, fogG, fogB, alpha);
            buf.addVertex(x1, fogBottomY, z1).setColor(fogR, fogG, fogB, alpha / 2);
            buf.addVertex(x2, fogBottomY, z2).setColor(fogR, fogG, fogB, alpha / 2);
            buf.addVertex(x2, fogBottomY + 4, z2).setColor(fogR, fogG, fogB, alpha);
        }

        MeshData mesh = buf.buildOrThrow();
        BufferUploader.drawWithShader(mesh);
        mesh.close();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // ==================== 雷电闪光 ====================

    private static void renderLightningFlash(RenderLevelStageEvent event, Level level, float thunderScale) {
        // Skips drawing once the tick-driven fade has nearly reached zero.
        if (lightningFlashAlpha < 0.01f) return;

        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // A fresh flash at full thunder gives 0.3, which becomes colour alpha 76.
        float flashAlpha = lightningFlashAlpha * 0.3f * thunderScale;
        int flashColor = (int) (flashAlpha * 255);

        event.getProjectionMatrix();
        Tesselator tes = Tesselator.getInstance();
        BufferBuilder buf = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // 在所有方向绘制大面 (相对相机的坐标)
        float radius = 256.0f;
        // An octagon of radius 256, from 64 below to 128 above the camera, wraps the view with a
        // tint that is brighter at the top.
        int segments = 8;
        float angleStep = (float) (Math.PI * 2 / segments);

        for (int i = 0; i < segments; i++) {
            float a1 = i * angleStep;
            float a2 = (i + 1) * angleStep;
            float x1 = (float) (Math.cos(a1) * radius);
            float z1 = (float) (Math.sin(a1) * radius);
            float x2 = (float) (Math.cos(a2) * radius);
            float z2 = (float) (Math.sin(a2) * radius);

            buf.addVertex(x1, 128, z1).setColor(220, 230, 255, flashColor);
            buf.addVertex(x1, -64, z1).setColor(180, 190, 220, flashColor / 2);
            buf.addVertex(x2, -64, z2).setColor(180, 190, 220, flashColor / 2);
            buf.addVertex(x2, 128, z2).setColor(220, 230, 255, flashColor);
        }

        MeshData mesh = buf.buildOrThrow();
        BufferUploader.drawWithShader(mesh);
        mesh.close();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // ==================== 风粒子 ====================

    private static void spawnWindParticles(Minecraft mc, Level level, float rainScale, float thunderScale) {
        LocalPlayer player = mc.player;
        if (player == null) return;

        Vec3 pos = player.position();
        // At quality 1 this gives 3 particles with no thunder and 8 at full thunder; at quality
        // 0.2 with no thunder it gives 0.6, truncated to 0, so the max keeps at least one.
        int count = Math.max(1, (int)((3.0f + thunderScale * 5.0f) * getQualityScale()));
        float yaw = player.getYRot();

        // 风向带有少量随机方向
        float windDirX = -(float) Math.sin(Math.toRadians(yaw));
        // From the player's yaw this is the facing direction on the ground plane; each component
        // then gets up to ±0.25 of jitter, with no renormalising.
        float windDirZ = (float) Math.cos(Math.toRadians(yaw));
        // 加入随机扰动
        windDirX += (RAND.nextFloat() - 0.5f) * 0.5f;
        windDirZ += (RAND.nextFloat() - 0.5f) * 0.5f;

        for (int i = 0; i < count; i++) {
            // 在玩家周围一定范围内生成
            double spawnDist = 5.0 + RAND.nextDouble() * 15.0;
            double angle = RAND.nextDouble() * Math.PI * 2;
            double spawnX = pos.x + Math.cos(angle) * spawnDist;
            // Heights range from 2.4 below to 5.6 above the player's feet.
            double spawnY = pos.y + (RAND.nextDouble() - 0.3) * 8.0;
            double spawnZ = pos.z + Math.sin(angle) * spawnDist;

            // 速度：沿风向
            double speed = 0.3 + rainScale * 0.5 + thunderScale * 0.3;
            // Speed runs from 0.3 to 1.1, and the jitter can make the direction vector longer or
            // shorter than 1.
            double vx = windDirX * speed;
            double vy = (RAND.nextFloat() - 0.5f) * 0.05; // 弱垂直运动
            double vz = windDirZ * speed;

            level.addParticle(ParticleTypes.SPLASH, spawnX, spawnY, spawnZ, vx, vy, vz);
        }
    }

    // ==================== 雨滴扰动 / 水面涟漪 ====================

    /**
     * Spawn splash/ripple particles on water surfaces when it's raining.
     * Scans nearby water blocks and creates bubble + splash particles.
     */
    private static void spawnRainRipples(Minecraft mc, Level level) {
        LocalPlayer player = mc.player;
        if (player == null) return;

        Vec3 pos = player.position();
        // The grid steps by 4 over ±32, giving 17 × 17 points cut to a circle. It stops after 8
        // hits, so in heavy water the hits cluster at the start of the scan order, at low x.
        int checkRadius = 32;
        int maxRipples = 8;
        int spawned = 0;

        for (int dx = -checkRadius; dx <= checkRadius && spawned < maxRipples; dx += 4) {
            for (int dz = -checkRadius; dz <= checkRadius && spawned < maxRipples; dz += 4) {
                int worldX = Mth.floor(pos.x) + dx;
                int worldZ = Mth.floor(pos.z) + dz;

                // Skip if too far
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > checkRadius) continue;

                // Find water surface at or below the player's Y level
                BlockPos waterPos = findWaterSurface(level, worldX, Mth.floor(pos.y), worldZ);
                if (waterPos == null) continue;

                // Only use water with air directly above it
                BlockState aboveState = level.getBlockState(waterPos.above());
                // Water under a block such as ice or a boat cannot take a surface ripple.
                if (!aboveState.isAir()) continue;

                // Spawn ripple particles on this water block
                double rX = worldX + 0.5 + RAND.nextDouble() * 0.3;
                double rY = waterPos.getY() + 0.1;
                // The jitter of 0 to 0.3 added to 0.5 keeps particles in the block's higher-x and
                // higher-z half.
                double rZ = worldZ + 0.5 + RAND.nextDouble() * 0.3;

                // Small splash particle
                level.addParticle(ParticleTypes.RAIN, rX, rY, rZ, 0, 0, 0);
                // Occasional bubble for deeper splash feel
                if (RAND.nextFloat() < 0.3f) {
                    // About 30% of ripples add a bubble pop moving up at 0.05.
                    level.addParticle(ParticleTypes.BUBBLE_POP, rX, rY, rZ,
                            0, 0.05, 0);
                }

                spawned++;
            }
        }
    }

    /**
     * Find the water surface block at a given X/Z, scanning from startY downward.
     * Returns the water block position, or null if no water found.
     */
    private static BlockPos findWaterSurface(Level level, int x, int startY, int z) {
        // Scans down from the player's feet and returns the first water block; air and other
        // non-solid blocks are passed over, a solid block ends the search, and the
        // min-build-height row itself is never read.
        for (int y = startY; y > level.getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.WATER)) {
                return pos;
            }
            // If we hit a solid block, no water here
            if (state.isSolid() && !state.is(Blocks.WATER)) {
                return null;
            }
        }
        return null;
    }

    // ==================== 辅助方法 ====================

    /** 从顶部向下查找的地面 Y 坐标，如果整列都是空气则返回 MIN_VALUE。 */
    private static int getGroundY(Level level, int x, int z) {
        // A non-air block holding fluid returns its own y, which keeps the streaks at the fluid
        // block; any other non-air block returns y + 1. For example, grass at 63 gives 64, and
        // water at 62 gives 62.
        for (int y = level.getMaxBuildHeight() - 1; y > level.getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !state.getFluidState().isEmpty()) {
                return y; // 水面
            }
            if (!state.isAir()) {
                return y + 1; // 离底
            }
        }
        return Integer.MIN_VALUE; // 没有找到地面
    }

    // ==================== 访问器 ====================

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /** 当前雷电闪光的透明度。 */
    public static float getLightningFlashAlpha() {
        return lightningFlashAlpha;
    }
}
